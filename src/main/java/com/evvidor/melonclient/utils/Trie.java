/*
 * Stores words in a character trie where each node counts the words that pass through it. addWord
 * builds the paths, countPrefixes walks a path to read that count, and Depth measures the longest
 * path.
 */
package com.evvidor.melonclient.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A character trie of words, here the calling codes without their "+".
 */
public class Trie {
	private static class Node {
		// number of words added through this node, i.e. that start with its prefix
		int prefixes = 0;
		Map<Character, Node> children = new HashMap<Character, Node>();
	}

	private final Node root = new Node();

	public void addWord(String word) {
		Node node = root;
		// The root counts every added word, so countPrefixes("") gives the total.
		node.prefixes++;
		for (int i = 0; i < word.length(); i++) {
			Node child = node.children.get(word.charAt(i));
			if (child == null) {
				child = new Node();
				node.children.put(word.charAt(i), child);
			}
			// Example: adding "86" and "852" leaves 2 on node '8' and 1 each on '6' and '5';
			// adding a word twice counts it twice.
			child.prefixes++;
			node = child;
		}
	}

	/**
	 * The number of levels of the tree, the root included: the longest word's length plus one, so
	 * that phone.substring(1, Depth()) holds as many digits as the longest code.
	 */
	public int Depth() {
		return depth(root);
	}

	private int depth(Node node) {
		int max = 0;
		for (Node child : node.children.values()) {
			max = Math.max(max, depth(child));
		}
		// A leaf counts 1, so with only "852" added the depth is 4: the root plus three letters.
		return max + 1;
	}

	/**
	 * The number of added words that start with prefix.
	 */
	public int countPrefixes(String prefix) {
		Node node = root;
		for (int i = 0; i < prefix.length() && node != null; i++) {
			// A missing child ends the walk with null and gives 0; a prefix longer than every word
			// also falls off the tree this way.
			node = node.children.get(prefix.charAt(i));
		}
		return node == null ? 0 : node.prefixes;
	}
}
