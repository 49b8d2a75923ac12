/*
 * Central table of text styles: each public style pairs a bundled font resource with a size in sp
 * and usually a second sp value, which is 0.3 for most entries. The private fields only give the
 * generated font resource IDs short names for the table. Being an object, the styles are built
 * once on first access and then shared by every caller.
 */
package com.solroro.studio.ui

import androidx.compose.ui.unit.sp

import com.solroro.studio.R

object AppTextStyle {
  /**
   * Generated R.font values are integer resource IDs, so referencing them here does not load any
   * font.
   */
  private val openSansRegular = R.font.open_sans_regular
  private val openSansMedium = R.font.open_sans_medium
  private val openSansBold = R.font.open_sans_bold
  private val openSansExtraBold = R.font.open_sans_extra_bold
  private val poppinsRegular = R.font.poppins_regular
  private val poppinsMedium = R.font.poppins_medium
  private val poppinsSemiBold = R.font.poppins_semibold
  private val poppinsExtraBold = R.font.poppins_extra_bold
  private val poppinsBold = R.font.poppins_bold
  private val openSansSemiBold = R.font.open_sans_semibold
  private val chivoMonoSemiBold = R.font.chivo_mono_semi_bold

  /**
   * h1 is the only style whose second value is 1.25 sp rather than 0.3 sp.
   */
  val h1 = TextViewStyle(poppinsBold, 18.sp, 1.25.sp)
  /**
   * Styles with no second value, such as h2, the Open Sans body and button styles, button8 and
   * mono1, use whatever TextViewStyle falls back to.
   */
  val h2 = TextViewStyle(openSansExtraBold, 16.sp)
  val h3 = TextViewStyle(poppinsRegular, 40.sp)
  val h4 = TextViewStyle(poppinsSemiBold, 20.sp, 0.3.sp)
  val h5 = TextViewStyle(poppinsSemiBold, 17.sp, 0.3.sp)
  val h6 = TextViewStyle(poppinsBold, 20.sp, 0.3.sp)
  val h7 = TextViewStyle(poppinsSemiBold, 18.sp, 0.3.sp)
  val h8 = TextViewStyle(poppinsExtraBold, 30.sp, 0.3.sp)
  val h9 = TextViewStyle(poppinsExtraBold, 25.sp, 0.3.sp)
  val subtitle1 = TextViewStyle(poppinsMedium, 12.sp, 0.3.sp)
  /**
   * subtitle2 is the only Open Sans style given a second value of 0.3 sp.
   */
  val subtitle2 = TextViewStyle(openSansBold, 16.sp, 0.3.sp)
  val subtitle3 = TextViewStyle(poppinsMedium, 16.sp, 0.3.sp)
  val subtitle4 = TextViewStyle(poppinsMedium, 17.sp, 0.3.sp)
  val subtitle5 = TextViewStyle(poppinsMedium, 20.sp, 0.3.sp)
  val body1 = TextViewStyle(openSansMedium, 14.sp)
  val body2 = TextViewStyle(poppinsRegular, 15.sp, 0.3.sp)
  val body3 = TextViewStyle(poppinsMedium, 14.sp, 0.3.sp)
  val body4 = TextViewStyle(openSansMedium, 13.sp)
  val body5 = TextViewStyle(openSansBold, 13.sp)
  val body6 = TextViewStyle(openSansSemiBold, 15.sp)
  val body7 = TextViewStyle(poppinsRegular, 13.sp, 0.3.sp)
  val body8 = TextViewStyle(poppinsMedium, 13.sp, 0.3.sp)
  val body9 = TextViewStyle(poppinsSemiBold, 15.sp, 0.3.sp)
  val body10 = TextViewStyle(poppinsBold, 14.sp, 0.3.sp)
  val body11 = TextViewStyle(poppinsSemiBold, 12.sp, 0.3.sp)
  val body12 = TextViewStyle(poppinsBold, 13.sp, 0.3.sp)
  val body13 = TextViewStyle(poppinsRegular, 16.sp, 0.3.sp)
  val body14 = TextViewStyle(poppinsSemiBold, 13.sp, 0.3.sp)
  val body15 = TextViewStyle(poppinsBold, 12.sp, 0.3.sp)
  val body16 = TextViewStyle(poppinsBold, 15.sp, 0.3.sp)
  val body17 = TextViewStyle(poppinsBold, 16.sp, 0.3.sp)
  val body18 = TextViewStyle(poppinsRegular, 17.sp, 0.3.sp)
  val body19 = TextViewStyle(poppinsRegular, 11.sp, 0.3.sp)
  val button1 = TextViewStyle(poppinsSemiBold, 16.sp, 0.3.sp)
  val button3 = TextViewStyle(openSansRegular, 12.sp)
  val button4 = TextViewStyle(openSansSemiBold, 13.sp)
  val button5 = TextViewStyle(poppinsMedium, 15.sp, 0.3.sp)
  val button6 = TextViewStyle(poppinsRegular, 14.sp, 0.3.sp)
  val button7 = TextViewStyle(poppinsSemiBold, 14.sp, 0.3.sp)
  val button8 = TextViewStyle(poppinsRegular, 10.sp)
  /**
   * The only style that uses the Chivo Mono font.
   */
  val mono1 = TextViewStyle(chivoMonoSemiBold, 14.sp)
}
