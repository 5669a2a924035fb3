/*
 * Composable predicate over elements. And and Or wrap two filters and combine their answers with
 * Java's short-circuit && and ||, so the right filter runs only when the left one has not already
 * decided the result.
 */
package com.mileren.framework.change.comparator;

public interface Filter<T> {
  boolean accept(T element);

    public static class And<T> extends AbstractBooleanOp<T> {
        public And(Filter<T> left, Filter<T> right) {
            super(left, right);
        }

        public boolean accept(T o) {
            return getLeft().accept(o) && getRight().accept(o);
        }
    }

    public static class Or<T> extends AbstractBooleanOp<T> {
        public Or(Filter<T> left, Filter<T> right) {
            super(left, right);
        }

        public boolean accept(T o) {
            return getLeft().accept(o) || getRight().accept(o);
        }
    }

    /**
     * Holds the two operand filters for the binary combinators; both are fixed at construction and
     * exposed only through getters.
     */
    public static abstract class AbstractBooleanOp<T> implements Filter<T> {
        private Filter<T> left;
        private Filter<T> right;

        protected AbstractBooleanOp(Filter<T> left, Filter<T> right) {
            this.left = left;
            this.right = right;
        }

        public Filter<T> getLeft() {
            return left;
        }

        public Filter<T> getRight() {
            return right;
        }
    }
}
