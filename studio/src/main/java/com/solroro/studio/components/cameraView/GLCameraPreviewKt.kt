package com.solroro.studio.components.cameraView
