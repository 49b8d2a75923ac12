/*
 * Holds a mutable reference to an IBaseView for presenters that extend it.
 */
package com.solroro.canvas.Presenter

import com.solroro.canvas.View.IBaseView

open class BasePresenter(var view: IBaseView) {
}
