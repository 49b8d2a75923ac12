/*
 * Empty marker interface with no members, for view types to implement.
 */
package com.solroro.canvas.View

interface IBaseView
