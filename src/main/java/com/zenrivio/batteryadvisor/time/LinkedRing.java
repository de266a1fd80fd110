/*
 * Keeps the newest elements in a circular singly linked list of fixed capacity, overwriting the
 * oldest once it is full. tail always holds the newest element and tail's next the oldest, so
 * getHead and traverse work from tail rather than from the head field.
 */
package com.zenrivio.batteryadvisor.time;

public class LinkedRing<E> {
    public static final int DEFAULT_CAPACITY_SIZE = 5;

    private Node<E> head;
    private Node<E> tail;
    private int size = 0;
    private int capacity;

    public LinkedRing() {
        capacity = DEFAULT_CAPACITY_SIZE;
    }

    public LinkedRing(int capacity) {
        // A capacity of zero or less falls back to 5.
        this.capacity = capacity > 0 ? capacity : DEFAULT_CAPACITY_SIZE;
    }

    /**
     * With capacity 3, adding a, b and c builds a→b→c→a. Adding d then moves tail onto a's node
     * and overwrites it, leaving b as the oldest.
     */
    public void add(E data) {
        if (head == null) {
            head = new Node<E>(data);
            tail = head;
            tail.setNext(head);
        } else if (size < capacity) {
            Node<E> node = new Node<E>(data);
            tail.setNext(node);
            node.setNext(head);
            tail = node;
        } else {
            tail = tail.getNext();
            tail.setData(data);
        }

        // Counts every add, overwrites included, so after overwrites it is larger than the
        // capacity while the ring stays at capacity nodes.
        size++;
        System.out.println("Added " + size + ", " + data.toString());
    }

    public int getCapacity() {
        return capacity;
    }

    public Node<E> getHead() {
        // The head field stays the first node ever created, which is no longer the oldest after an
        // overwrite, so the oldest is read from tail instead.
        return tail != null ? tail.getNext() : null;
    }

    public int getSize() {
        return size;
    }

    public Node<E> getTail() {
        return tail;
    }

    public boolean isEmpty() {
        return head == null && size == 0;
    }

    /**
     * Visits each node once from oldest to newest and stops after tail.
     */
    public void traverse(NodeProcessor<E> processor) {
        if (tail != null) {
            Node<E> node = tail;
            do {
                node = node.getNext();
                processor.process(node);
            } while (node != tail);
        }
    }

    public static interface NodeProcessor<T> {
        public void process(Node<T> node);
    }

    public static class Node<T> {
        private T data;
        private Node<T> next;

        public Node() {
        }

        public Node(T object) {
            data = object;
            next = null;
        }

        public T getData() {
            return data;
        }

        public Node<T> getNext() {
            return next;
        }

        public void setData(T t) {
            data = t;
        }

        public void setNext(Node<T> n) {
            next = n;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer("data:");
            sb.append(data);
            sb.append(", next:");
            sb.append(next != null ? next.getData() : null);

            return "LinkedRing Node detail:" + sb.toString();
        }
    }
}
