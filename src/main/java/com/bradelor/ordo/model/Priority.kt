/*
 * Four priority levels, each mapping to its integer value 0 through 3.
 */
package com.bradelor.ordo.model

enum class Priority(val value: Int) {
    P0(0),
    P1(1),
    P2(2),
    P3(3),
}
