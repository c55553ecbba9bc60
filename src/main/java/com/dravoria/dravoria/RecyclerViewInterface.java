/*
 * Callbacks for a tapped or long-pressed list item, given its position.
 */
package com.dravoria.dravoria;

public interface RecyclerViewInterface {
    void onItemClick(int  position);
    void onItemLongClick(int  position);
}
