/*
 * Holds one of two values. left() stores its argument in left and right() stores it in right,
 * leaving the other field null. equals and hashCode compare both fields and handle null.
 */
package com.elvovia.ad;

/**
 * どちらかの値を保持する、直和型
 * left, rightのどちらかは必ずnullになる
 */
final class Either<S, T> {

    final S left;
    final T right;

    private Either(S left, T right) {
        this.left = left;
        this.right = right;
    }

    static <S, T> Either<S, T> left(S value) {
        return new Either<>(value, null);
    }

    static <S, T> Either<S, T> right(T value) {
        return new Either<>(null, value);
    }

    /**
     * Only left is tested, so left(null) yields an instance with both fields null that returns
     * false here, just like a right.
     */
    final boolean isLeft() {
        return (left != null);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Either<?, ?> either = (Either<?, ?>) o;

        return (left != null ? left.equals(either.left) : either.left == null) && (right != null ? right.equals(either.right) : either.right == null);
    }

    @Override
    public final int hashCode() {
        int result = left != null ? left.hashCode() : 0;
        result = 31 * result + (right != null ? right.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        return "Either{" +
                "left=" + left +
                ", right=" + right +
                '}';
    }
}
