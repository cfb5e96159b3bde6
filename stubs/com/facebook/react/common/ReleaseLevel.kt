/* Stand-in for React Native's release levels (a host program, not rebuilt). */
package com.facebook.react.common

enum class ReleaseLevel {
  STABLE,
}
