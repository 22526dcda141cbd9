package co.gartelor.internal

/** Parameters that TrackingUrlBuilder writes into a tracking URL's query. */
interface TrackingParams

/** A sub id value, written as it is. */
data class SubId(val value: String)

/** sub2 and the extra params that go with it, written in list order. */
data class Sub2Params(
    val sub2: SubId,
    val extraParams: List<Pair<String, String>> = emptyList()
) : TrackingParams

object ReservedParams {
    /** The keys that Sub2Params' extra params carry: the other sub ids. */
    val keys = setOf("sub1", "sub3", "sub4", "sub5")
}
