package com.solroro.studio.services.redeemPromoFlow
