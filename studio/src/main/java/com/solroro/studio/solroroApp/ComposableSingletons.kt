/*
 * Holds Compose lambdas as singleton values so each one is created once and reused.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.solroro.studio.components.bottomBar.BottomBarView

internal object ComposableSingletons {
	//集中存储可复用的 Compose 内容 Lambda
	internal object SolroroAppScreenKt {
		
		//底部导航栏的 AnimatedVisibility 内容
		val lambda1289468243: @Composable AnimatedVisibilityScope.() -> Unit =  {
			BottomBarView()
		}
	}
}
