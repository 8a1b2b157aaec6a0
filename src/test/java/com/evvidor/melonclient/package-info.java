/** All tests draw real pixels and share one Robolectric sandbox, so one stand-in server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.evvidor.melonclient;

import org.robolectric.annotation.GraphicsMode;
