/*
 * Empty interface declaring no members; implementing it adds nothing.
 */
package com.beltevio.system.core

interface FragmentInterface {
}
