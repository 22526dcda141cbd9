/*
 * Tests TrackingUrlBuilder.buildUrl against exact expected strings. Existing query params are kept
 * in their order, minus any click_id segment, and when Sub2Params is given also minus sub1, sub2,
 * sub3 and account_id. Then click_id, account_id, sub2 and the extra params are appended in that
 * order, with the fragment moved to the end.
 */
package co.gartelor.internal

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test

class TrackingUrlBuilderTest {

    /**
     * A fixed UUID, so each expected string can embed it through $clickId.
     */
    private val clickId = UUID.fromString("123e4567-e89b-12d3-a456-426614174000")

    @Test
    fun buildsUrlWithKeptParamsThenOwnParamsAndFragment() {
        val params = Sub2Params(SubId("promo"), listOf("sub1" to "a", "sub3" to "b"))

        val url = TrackingUrlBuilder.buildUrl(
            "https://t.example/go?x=1&click_id=old&y=2&sub1=old#top", clickId, params, "acc"
        )

        assertEquals(
            "https://t.example/go?x=1&y=2&click_id=$clickId&account_id=acc&sub2=promo&sub1=a&sub3=b#top",
            url
        )
    }

    @Test
    fun reservedKeysAreDroppedOnlyWithSub2Params() {
        // sub1, sub2 and account_id survive with null params but are all dropped once Sub2Params
        // is passed, even though accountId is null in both calls.
        val url = "https://t.example/go?sub1=1&sub2=2&account_id=3"

        assertEquals(
            "https://t.example/go?sub1=1&sub2=2&click_id=$clickId",
            TrackingUrlBuilder.buildUrl(url, clickId, null, null)
        )
        assertEquals(
            "https://t.example/go?click_id=$clickId&sub2=s",
            TrackingUrlBuilder.buildUrl(url, clickId, Sub2Params(SubId("s")), null)
        )
    }

    @Test
    fun bareClickIdSegmentIsDroppedAndEmptySegmentKept() {
        // The bare "click_id" segment has no '=', yet it is still removed, while the empty segment
        // between the two ampersands stays, giving "a=1&&b=2".
        assertEquals(
            "https://t.example/go?a=1&&b=2&click_id=$clickId",
            TrackingUrlBuilder.buildUrl("https://t.example/go?a=1&click_id&&b=2", clickId, null, null)
        )
    }

    @Test
    fun spacesAreWrittenAsPercent20AndPlusAsPercent2B() {
        val params = Sub2Params(SubId("a b+c"), listOf("sub4" to "d e"))

        // "x y+z" must become "x%20y%2Bz": a space is never written as '+', so a literal '+' can
        // be told apart from a space.
        assertEquals(
            "https://t.example/go?click_id=$clickId&account_id=x%20y%2Bz&sub2=a%20b%2Bc&sub4=d%20e",
            TrackingUrlBuilder.buildUrl("https://t.example/go", clickId, params, "x y+z")
        )
    }

    @Test
    fun withoutParamsOrAccountIdOnlyClickIdIsAdded() {
        assertEquals(
            "https://t.example/go?click_id=$clickId#f",
            TrackingUrlBuilder.buildUrl("https://t.example/go#f", clickId, null, null)
        )
    }
}
