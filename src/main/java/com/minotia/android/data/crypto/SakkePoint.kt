package com.minotia.android.data.crypto

import java.math.BigInteger

/** An affine curve point over GF(p); a null SakkePoint stands for the point at infinity. */
data class SakkePoint(val x: BigInteger, val y: BigInteger)
