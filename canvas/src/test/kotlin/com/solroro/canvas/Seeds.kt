package com.solroro.canvas

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Fragment.ExperienceFeedFragment

/** Content for the stand-in server in the shapes canvas's models read (ExperienceFeedDataModel, …), and finders on screens. */
object Seeds {

	fun experience(id: String, name: String, imageType: String = "Gallery", product: String = "Sketch", extra: String = "") =
		"""{"id":"$id","name":"$name","shortName":"$name","product":"$product","imageType":"$imageType","lod":1,
		"shortDescription":"All about $name","longDescription":[{"title":"What you paint","body":"$name in oils"}],
		"poster":{"aspectRatio":1.5,"type":"FullCardImage","params":{"url":"https://media.example/$id.png"}},
		"thumbnail":"https://media.example/$id.png","galleryImage":"img-$id"$extra}"""

	/** A feed item: 0 experience page, 1 gallery, 2 join event, 3 sub feed, 4 web link. */
	fun item(type: Int, title: String, params: String = "null", experience: String = "null") =
		"""{"id":"fi-$title","type":$type,"name":"$title","uiElement":{"aspectRatio":2.0,"type":"FullCardImage","title":"$title",
		"params":{"url":"https://media.example/$title.png"}},"params":$params,"experience":$experience}"""

	fun feed(id: String, vararg items: String) = """{"id":"$id","name":"$id","description":"","feedItems":[${items.joinToString(",")}]}"""

	/** The visible texts under a view (TextViews), depth first. */
	fun texts(view: View): List<String> = when {
		view.visibility != View.VISIBLE -> emptyList()
		view is TextView -> listOf(view.text.toString())
		view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
		else -> emptyList()
	}

	/** The top feed shown (a sub feed when one is open). */
	fun topFeed(main: MainActivity): ExperienceFeedFragment? {
		val root = main.supportFragmentManager.findFragmentByTag(ExperienceFeedFragment.TAG) as? ExperienceFeedFragment ?: return null
		return root.childFragmentManager.fragments.lastOrNull { it is ExperienceFeedFragment && it.isVisible } as? ExperienceFeedFragment ?: root
	}

	/** Taps a feed's item by its name as a user does: scrolled into view, then its card clicked. */
	fun tapItem(feed: ExperienceFeedFragment, name: String, idle: () -> Unit) {
		val index = feed.adapter.items.indexOfFirst { it.name == name }
		check(index >= 0) { "no item $name in ${feed.adapter.items.map { it.name }}" }
		feed.gridLayoutManager.scrollToPosition(index + 1)
		idle()
		feed.gridLayoutManager.findViewByPosition(index + 1)!!.findViewById<View>(R.id.root_lt).performClick()
	}

	/** Config with the products the flows read (the kit the base config names, box and login rules). */
	fun config(extra: String = "") =
		"""{"apiBaseUrl":"api.paintapp.example","general":{"defaultKitVersion":"k1"},"store":{"inAppCheckoutURL":"https://shop.example/buy/{sku}?c={content}"},
		"products":{"Sketch":{"kitVersion":"k1","flow":"Stages","protected":"true","requiresBox":"true","sku":{"box":"SK-BOX"}}}$extra}"""

}
