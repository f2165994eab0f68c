package com.jalvotec.android.common.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * Walks a view tree, depth first, and hands the root and every view below it to a processor.
 */
public class LayoutTraverser {

    public interface Processor {
        void process(View view);
    }

    private final Processor processor;

    private LayoutTraverser(Processor processor) {
        this.processor = processor;
    }

    public static LayoutTraverser build(Processor processor) {
        return new LayoutTraverser(processor);
    }

    /**
     * Pre-order: a parent is processed before its children, and children are visited in index
     * order. Recursion is as deep as the tree.
     */
    public void traverse(View root) {
        processor.process(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                traverse(group.getChildAt(i));
            }
        }
    }
}
