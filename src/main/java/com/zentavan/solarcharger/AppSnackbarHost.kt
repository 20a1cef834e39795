/*
 * Wraps a SnackbarHostState so that a screen can place the snackbar host by calling this object as
 * a composable. Messages sent through the same state appear there.
 */
package com.zentavan.solarcharger

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

class AppSnackbarHost (
                        private val snackbarHostState: SnackbarHostState
                    ) {
                        @Composable
                        operator fun invoke() {
                            SnackbarHost(hostState = snackbarHostState)
                        }
                    }
