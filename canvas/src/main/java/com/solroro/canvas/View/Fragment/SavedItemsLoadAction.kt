package com.solroro.canvas.View.Fragment

import androidx.fragment.app.Fragment

// 저장된 설정 불러오기
internal val SavedItemsLoadAction: (Fragment, String) -> Unit = { fragment, configId ->
    (fragment.parentFragment as? FineTunePPFragment)?.presenter?.loadConfigurationForId(configId)
}
