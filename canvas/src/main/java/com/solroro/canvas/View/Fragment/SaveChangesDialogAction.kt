package com.solroro.canvas.View.Fragment

import androidx.fragment.app.Fragment

// 변경 저장 다이얼로그 버튼 처리
private val SaveChangesDialogAction: (Fragment) -> Unit = { dialogFragment ->
    (dialogFragment.activity?.supportFragmentManager
        ?.findFragmentByTag(FineTunePPFragment.TAG) as? FineTunePPFragment)
        ?.currentDialogButtonCallback?.invoke()
}
