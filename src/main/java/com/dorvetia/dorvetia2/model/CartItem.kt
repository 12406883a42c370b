package com.dorvetia.dorvetia2.model

import com.parse.ParseObject

/**
 * An extra offered with a wash and the quantity the user picked (0 when not picked).
 */
data class CartItem(var quantity: Int, val parseObject: ParseObject)
