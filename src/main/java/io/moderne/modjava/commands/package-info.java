/**
 * Makes non-null the default for declarations in this package.
 */
@NonNullApi
package io.moderne.modjava.commands;

import org.openrewrite.internal.lang.NonNullApi;
