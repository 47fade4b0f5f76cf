/*
 * Stand-in for EasyFloat's SidePattern (see EasyFloat): where a dragged float settles.
 */
package com.lzf.easyfloat.enums

enum class SidePattern {
    /**
     * Only two of EasyFloat's patterns; others such as RESULT_RIGHT are absent.
     */
    DEFAULT, RESULT_LEFT
}
