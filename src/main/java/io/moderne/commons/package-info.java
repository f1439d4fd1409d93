/**
 * Makes parameters and return values in this package non-null unless annotated otherwise.
 */
@NonNullApi
package io.moderne.commons;

import org.openrewrite.internal.lang.NonNullApi;
