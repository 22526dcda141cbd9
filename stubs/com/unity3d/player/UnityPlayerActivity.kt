// Stand-in for Unity's player activity: the Unity engine hosts the game and is not rebuilt here.
// It is empty; the manifest names it as the launcher and the deep link target.
package com.unity3d.player

import android.app.Activity

open class UnityPlayerActivity : Activity()
