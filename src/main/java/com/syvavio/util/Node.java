package com.syvavio.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class describes an N-tree data structure.
 *
 * @param <T1> The data type of a node's key.
 * @param <T2> The data type of a node's value.
 */
public class Node<T1, T2> {
	private Node<T1, T2> parent;

	private Map<T1, Node<T1, T2>> keyToChildren;

	public T2 value;

	public Node(T2 v) {
		keyToChildren = new TreeMap<T1, Node<T1, T2>>();

		value = v;
	}

	public boolean isRoot() {
		if (parent == null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isLeaf() {
		if (keyToChildren.size() == 0) {
			return true;
		} else {
			return false;
		}
	}

	public void put(T1 key, Node<T1, T2> child) {
		keyToChildren.put(key, child);
		child.parent = this;
	}

	public void remove(T1 key) {
		keyToChildren.remove(key);
	}

	public int getSize() {
		return keyToChildren.size();
	}

	/**
	 * Get all of this node's children key set.
	 *
	 * @return  The key set if the node has at least one child;
	 * or an empty set if the node has no child.
	 */
	public Collection<T1> getChildrenKeys() {
		return keyToChildren.keySet();
	}

	/**
	 * Get all of this node's children value set.
	 *
	 * @return  The value set if the node has at least one child;
	 * or an empty set if the node has no child.
	 */
	public Collection<T2> getChildrenValues() {
		Collection<T2> values = new ArrayList<T2>();

		Collection<Node<T1, T2>> children = keyToChildren.values();
		for (Node<T1, T2> node : children) {
			if (node.value != null) {
				values.add(node.value);
			}
		}

		return values;
	}

	/**
	 * Get a child node from a exact key.
	 *
	 * @param key   The query key.
	 * @return  The child node if found; or null if no such child.
	 */
	public Node<T1, T2> get(T1 key) {
		if (isLeaf()) {
			return null;
		} else {
			return keyToChildren.get(key);
		}
	}

	/**
	 * Get a child node from a fuzzy key.
	 *
	 * This method locates the node whose key as is the biggest one that is just
	 * smaller than (or called floor) the passed key. If that node has children,
	 * it recursively drops down to find the node as is mentioned above.
	 *
	 * Lets say the node has the following children keys:
	 * 		0, 10, 20, 30, 40, 50, 60
	 * And the query key is 9, then the above description defines that the child
	 * node with key 0 will be returned.
	 *
	 * @param key  The fuzzy query key.
	 * @return The child node whose key satisfies the above description.
	 */
	public Node<T1, T2> fuzzyGet(T1 key) {
		if (isLeaf()) {
			return this;
		} else {
			Node<T1, T2> child = get(key);
			if (child == null) {
				T1[] keyArray = (T1[]) getChildrenKeys().toArray();
				int index = Arrays.binarySearch(keyArray, key);
				index = -(index + 1) - 1;
				if (index < 0) {
					child = get(keyArray[0]);
				} else {
					T1 fuzzyKey = keyArray[index];
					Node<T1, T2> fuzzyNode = get(fuzzyKey);
					child = fuzzyNode.fuzzyGet(key);
				}
			}

			return child;
		}
	}
}
