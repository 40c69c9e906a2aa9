/*
 * Stand-in for GraphView 3, which no registry serves (only 4.x is, without this type). It holds
 * only the nested type that PlayerService declares its sample array with; nothing is drawn.
 */
package com.jjoe64.graphview;

public class GraphView {
    public static class GraphViewData {
    }
}
