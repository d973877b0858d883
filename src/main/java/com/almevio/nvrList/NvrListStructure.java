/*
 * Keeps recording items in a flat list and indexes them in a month, day, hour and minute tree
 * keyed by formatted time strings. A cursor marks the level the list screen is showing. addItem
 * appends and inserts; getChildList and getParentList move the cursor down or up and return the
 * keys at the new position; the leaf tests and getIndex read where it stands.
 */
package com.almevio.nvrList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class NvrListStructure {
	ArrayList<NvrStructure>	nvrList = new ArrayList<NvrStructure>();
	NvrNode nvrNode = new NvrNode();
	NvrNode currentNode = nvrNode;
	
	public void addItem(NvrStructure nvr) {
		nvrList.add(nvr);
		// The index given is the item's position in nvrList, which the caller relies on to match
		// its own parallel list.
		nvrNode.add(nvr, nvrList.size() - 1);
	}

	public ArrayList<String> getCurrentList() {		
		Set<String> keySet = currentNode.children.keySet();
		ArrayList<String> list = new ArrayList<String>(keySet);
		
		return list;
	}
	
	public ArrayList<String> getChildList(String key) {
		ArrayList<String> list = null;
		
		// Moves only from an inner node; on a leaf it returns null and the cursor stays put.
		if(currentNode.index == -1) {
			currentNode = currentNode.children.get(key);
			Set<String> keySet = currentNode.children.keySet();
			list = new ArrayList<String>(keySet);
		}
		
		return list;
	}
	
	public ArrayList<String> getParentList() {
		ArrayList<String> list = null;
		
		if (currentNode.parent != null) {
			currentNode = currentNode.parent;
			Set<String> keySet = currentNode.children.keySet();
			list = new ArrayList<String>(keySet);
		}
		
		return list;
	}
	
	public boolean isCurrentNodeLeaf() {
		if (currentNode.index != -1) {
			return true;
		}
		
		return false;
	}
	
	public boolean isChildNodeLeaf() {
		Collection<NvrNode> collection = currentNode.children.values();

		// Decides from the first child alone, since all children of a node sit at the same depth;
		// a node without children gives false.
		for (Iterator<NvrNode>	iterator = collection.iterator(); iterator.hasNext();) {
			NvrNode	value = iterator.next();

			if (value.index == -1) {
				return false;
			}
			else {
				return true;
			}
		}
		
		return false;
	}
	
	public int getIndex() {
		return currentNode.index;
	}
	
	class NvrNode { 		
		Map<String, NvrNode>	children;
		NvrNode					parent = null;
		String					key = null;
		int						index = -1;	
		/**
		 * Keys at one level share a fixed-width format, so descending string order lists the
		 * newest times first.
		 */
		Comparator<String>		descendComparator = new Comparator<String>() { 
			@Override
			public int compare(String lhs, String rhs) {
				return rhs.compareTo(lhs); 
			}		
		};
		
		public NvrNode() {
			newChildren();
		}
		
		public NvrNode(String key, NvrNode parent) {
			newChildren();
			this.key = key;
			this.parent = parent;
		}
		
		private void newChildren() {
			children = new TreeMap<String, NvrNode>(descendComparator);
		}
		
		public void add(NvrStructure newNvr, int index) {
			NvrNode monthNode = getNode(this, newNvr.makeMonthTitle());
			NvrNode dayNode = getNode(monthNode, newNvr.makeDayTitle());
			NvrNode hourNode = getNode(dayNode, newNvr.makeHourTitle());
			NvrNode minuteNode = getNode(hourNode, newNvr.makeMinuteTitle());
			
			newNvr.setIndex(index);
			// Only minute nodes get an index, and inner nodes keep -1, which is how leaves are
			// told apart. A later item with the same minute key overwrites the earlier index.
			minuteNode.index = index;
		}
		
		private NvrNode getNode(NvrNode node, String newKey) {
			NvrNode	newNode = node.children.get(newKey);
			
			if (newNode == null) {
				newNode = new NvrNode(newKey, node);
				node.children.put(newKey, newNode);
			}
			
			return newNode;
		}
	}
}
