package com.solroro.studio.components

import androidx.lifecycle.ViewModel
import com.solroro.studio.services.DialogBoxSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * ViewModel 베이스 클래스.
 * 에러 처리를 위한 공통 메서드를 제공합니다.
 */
open class BaseViewModel : ViewModel(), KoinComponent {
    
    /**
     * 다이얼로그 서비스 - Koin DI로 주입받음
     */
    val dialogBoxSvc: DialogBoxSvc by inject()
    
    /**
     * 일반적인 에러 다이얼로그 표시.
     */
    fun showGenericErrorDialogBox() {
        // Shows the shared unknown-error dialog with no retry option.
        dialogBoxSvc.showUnknownError()
    }
    
    /**
     * 재시도 가능한 에러 다이얼로그 표시.
     * 
     * @param retryAction 재시도 버튼 클릭 시 실행할 액션
     */
    fun showRetryableErrorDialogBox(
        retryAction: () -> Unit
    ) {
        // The retry action is handed to the dialog service, which decides when it runs.
        dialogBoxSvc.showRetryableError(
            action = retryAction
        )
    }
}
