/*
 * Finds the fine-tune fragment by tag through the dialog's activity, saves its current
 * configuration, then runs its pending dialog-button callback.
 */
package com.solroro.canvas.View.Fragment

import androidx.fragment.app.Fragment

// 현재 설정 저장 후 다이얼로그 버튼 콜백 실행
private val SaveChangesConfigAction: (Fragment) -> Unit = { dialogFragment ->
    (dialogFragment.activity?.supportFragmentManager
        ?.findFragmentByTag(FineTunePPFragment.TAG) as? FineTunePPFragment)
        ?.let { currentFragment ->
            currentFragment.saveCurrentConfig {
                // Runs inside the lambda handed to saveCurrentConfig; nothing runs if the tag
                // lookup fails.
                currentFragment.currentDialogButtonCallback?.invoke()
            }
        }
}
