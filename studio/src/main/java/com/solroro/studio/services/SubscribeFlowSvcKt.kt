package com.solroro.studio.services
