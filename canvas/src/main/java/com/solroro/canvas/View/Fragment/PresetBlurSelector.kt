package com.solroro.canvas.View.Fragment

import com.solroro.canvas.Utils.Filter.FDOGParams

// 프리셋의 블러 값 반환
private val PresetBlurSelector: (FDOGParams) -> Boolean? = { it.blur }
