/*
 * Stand-in for ExoPlayer's ActionFileUpgradeUtil (dropped from the served exoplayer 2.19.1): the
 * legacy action file is not read; it is deleted, as the real one does once its actions are moved.
 */
package com.google.android.exoplayer2.offline

import java.io.File

object ActionFileUpgradeUtil {
	@JvmStatic
	fun upgradeAndDelete(actionFilePath: File, downloadIdProvider: Any?, downloadIndex: DefaultDownloadIndex, deleteOnFailure: Boolean, addNewDownloadsAsCompleted: Boolean) {
		if (actionFilePath.exists()) actionFilePath.delete()
	}
}
