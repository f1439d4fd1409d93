package io.moderne.serialization.visitor;

import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;

/**
 * What a generated file goes through before it is written to an edit page.
 */
public class EditWriter extends TreeVisitor<Tree, Integer> {
}
