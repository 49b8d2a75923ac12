package com.solroro.studio.components

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.core.text.HtmlCompat
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.TextViewStyle

/**
 * HTML 형식의 문자열을 렌더링하는 텍스트 컴포넌트입니다.
 *
 * HTML을 처리하기 위해 AndroidX Core Library의 `HtmlCompat`를 사용하며,
 * 파싱 결과는 `SpannedText`로 렌더링합니다.
 *
 * @param text 렌더링할 HTML 형식의 문자열입니다.
 * @param modifier Compose UI의 Modifier입니다.
 * @param style 타이포그래피 스타일.
 * @param color 텍스트 색상.
 * @param textAlign 텍스트 정렬 방식.
 * @param selectable 텍스트 선택 가능 여부.
 * @param onLinkClick HTML 내부의 링크가 클릭되었을 때 호출될 콜백.
 * @param linkColor 링크의 색상.
 * @param isUnderlined 링크에 밑줄을 표시할지 여부.
 * @param isClickable 전체 텍스트 클릭 가능 여부.
 */
@Composable
fun HtmlText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextViewStyle,
    color: Color = Color.Black,
    textAlign: TextAlign = TextAlign.Left,
    selectable: Boolean = false,
    onLinkClick: ((Uri) -> Unit)? = null,
    linkColor: Color = AppColor.accent3,
    isUnderlined: Boolean = false,
    isClickable: Boolean = true,
) {
    // fromHtml 함수를 통해 HTML 태그를 처리하기 위해 HtmlCompat 유틸리티를 활용합니다.
    // HtmlCompat로 파싱 → Spanned를 지원하는 SpannedText로 렌더링
    val annotated = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT)
    // FROM_HTML_MODE_COMPACT separates block elements with single line breaks rather than blank
    // lines. The parsed Spanned goes to SpannedText as is, so link spans in the HTML reach
    // onLinkClick there and are styled with linkColor and isUnderlined. An empty string yields an
    // empty Spanned and renders no text.
    SpannedText(
        spanned = annotated,
        modifier = modifier,
        style = style,
        color = color,
        align = textAlign,
        onUrlClick = onLinkClick,
        linkColor = linkColor,
        linkUnderline = isUnderlined,
    )
}
