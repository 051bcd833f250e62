/*
 * An untyped two-value holder; callers cast each field back to its known type.
 */
package com.calteren.ro3.artbootstrap;

final class Pair {
  final Object first;
  final Object second;

  public Pair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }
}
