/*
 * Keeps a directed graph in adjacency, which maps each node given to addNode to a list of its edge
 * targets, or to null. topologicalSort orders the nodes so that each edge's target comes before
 * its source, and throws on a cycle. Edge lists come from obtainList and go back through
 * releaseList when clear runs.
 */
package graph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import q0.e_2;
import q0.f_2;

import u.h_2;

public final class TopologicalGraph {
    public final e_2 pool = new f_2(10);
    public final h_2 adjacency = new h_2();
    public final ArrayList sortedResult = new ArrayList();
    public final HashSet visiting = new HashSet();

    public void addEdge(final Object from, final Object to) {
        // Both ends must already be nodes. Duplicates are not checked, so adding the same edge
        // twice stores the target twice.
        if (!this.adjacency.containsKey(from) || !this.adjacency.containsKey(to)) {
            throw new IllegalArgumentException("All nodes must be present in the graph before being added as an edge");
        } else {
            ArrayList outgoing = (ArrayList)adjacency.get(from);
            if (outgoing == null) {
                outgoing = this.obtainList();
                this.adjacency.put(from, outgoing);
            }

            outgoing.add(to);
        }
    }

    public void addNode(final Object node) {
        if (!adjacency.containsKey(node)) {
            adjacency.put(node, null);
        }

    }

    public void clear() {
        int k = adjacency.size();

        for(int i = 0; i < k; ++i) {
            // Each non-null list is emptied and passed to pool.a before the map is cleared.
            // obtainList takes from pool.b and makes a new list only when that returns null.
            ArrayList list = (ArrayList)adjacency.m(i);
            if (list != null) {
                releaseList(list);
            }
        }

        this.adjacency.clear();
    }

    public boolean contains(final Object node) {
        return adjacency.containsKey(node);
    }

    public final ArrayList obtainList() {
        ArrayList list = (ArrayList)pool.b();
        if (list == null) {
            list = new ArrayList();
        }

        return list;
    }

    // Depth-first visit; a node already on the current path means a cycle
    public final void visit(final Object node, final ArrayList result, final HashSet visiting) {
        // A node is appended after all its targets, so edge A→B gives [B, A]. With A→B and B→A,
        // the visit from A reaches A again while A is still in visiting, which throws.
        if (result.contains(node)) {
            return;
        }
        if (visiting.contains(node)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }

        visiting.add(node);
        ArrayList outgoing = (ArrayList)adjacency.get(node);
        if (outgoing != null) {
            int count = outgoing.size();

            for(int i = 0; i < count; ++i) {
                Object neighbor = outgoing.get(i);
                visit(neighbor, result, visiting);
            }
        }
        visiting.remove(node);
        result.add(node);
    }

    public List getEdges(final Object node) {
        ArrayList edges = (ArrayList)adjacency.get(node);
        // Gives null for an unknown node or one with no outgoing edges. Otherwise it returns the
        // stored list itself, so changing it changes the graph.
        return edges;
    }

    public List getPredecessors(final Object node) {
        ArrayList predecessors = null;
        int count = adjacency.size();

        for(int i = 0; i < count; ++i) {
            ArrayList outgoing = (ArrayList)adjacency.m(i);
            if (outgoing != null && outgoing.contains(node)) {
                if (predecessors == null) {
                    predecessors = new ArrayList();
                }

                predecessors.add(adjacency.i(i));
            }
        }
        // Gives null rather than an empty list when no node points to this one.
        return predecessors;
    }

    public ArrayList topologicalSort() {
        // The same sortedResult list is returned on every call and cleared by the next call, so a
        // caller that keeps it must copy it.
        sortedResult.clear();
        visiting.clear();

        int count = adjacency.size();

        for(int i = 0; i < count; ++i) {
            visit(adjacency.i(i), sortedResult, visiting);
        }

        return sortedResult;
    }

    public boolean hasIncoming(final Object node) {
        int count = adjacency.size();

        for(int i = 0; i < count; ++i) {
            ArrayList outgoing = (ArrayList)adjacency.m(i);
            if (outgoing != null && outgoing.contains(node)) {
                return true;
            }
        }
        return false;
    }

    public final void releaseList(ArrayList list) {
        list.clear();
        pool.a(list);
    }
}
