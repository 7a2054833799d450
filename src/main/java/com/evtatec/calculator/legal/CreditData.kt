/*
 * Holds a credit's title and content as string resource IDs.
 */
package com.evtatec.calculator.legal

data class CreditData(val title: Int,
                      val content: Int)
