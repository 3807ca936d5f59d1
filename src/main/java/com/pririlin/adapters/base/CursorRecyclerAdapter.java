package com.pririlin.adapters.base;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * Binds RecyclerView rows from a Cursor. While dataValid is true, cursor is non-null and
 * rowIdColumn holds the index of its "_id" column.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected Cursor cursor = null;
    protected boolean dataValid = false;
    protected int rowIdColumn = -1;

    /**
     * <p>
     * Initializes the adapter to use stable IDs for items. See {@link #getItemId(int)} for more
     * details.
     * </p>
     */
    public CursorRecyclerAdapter() {
        // Stable ids may only be switched on while no observer is registered. This throws if one
        // is already attached.
        setHasStableIds(true);
    }

    /**
     * Move the cursor to the correct position, and call {@link #bindView(
     * RecyclerView.ViewHolder, Cursor)}.
     * Implementors of {@link CursorRecyclerAdapter} should override {@link #bindView(
     * RecyclerView.ViewHolder, Cursor)}
     * instead.
     */
    @Override
    public final void onBindViewHolder(VH viewHolder, int position) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // All rows share one cursor, so it is repositioned before every bind. A position the
        // cursor can't reach is an error here, not a skipped row.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        bindView(viewHolder, cursor);
    }

    /**
     * Binds a ViewHolder to the given cursor.
     *
     * @param cursor The underlying cursor, already {@link Cursor#moveToPosition(int) moved}
     * to the required position.
     */
    public abstract void bindView(VH viewHolder, Cursor cursor);

    /**
     * Get the number of items in the data set represented by this Adapter.
     * @return The number of items in the data set.
     */
    @Override
    public final int getItemCount() {
        // Reports zero while no valid cursor is set, so the list stays empty instead of reading a
        // missing cursor.
        return (dataValid && cursor != null) ? cursor.getCount() : 0;
    }

    /**
     * @return the row's "_id" in stable id mode, or -1 when ids are not stable, there is no
     * valid cursor or the position can't be reached.
     */
    @Override
    public final long getItemId(int position) {
        if (!hasStableIds() || !dataValid || cursor == null) {
            return -1;
        }
        // Unlike onBindViewHolder, an unreachable position yields -1 here rather than an
        // exception.
        if (cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        } else {
            return -1;
        }
    }

    /**
     * Swap in a new Cursor, returning the old Cursor.
     *
     * @param newCursor The new cursor to be used.
     * @return Returns the previously set cursor, or null if the new cursor is the one
     *     already set.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Swapping in the current cursor changes nothing and returns null, so a caller that closes
        // the returned cursor never closes the one in use.
        if (newCursor == cursor) {
            return null;
        }

        Cursor oldCursor = cursor;

        cursor = newCursor;
        if (newCursor != null) {
            // Throws IllegalArgumentException when the new cursor has no "_id" column.
            rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            notifyDataSetChanged();
        } else {
            // Counted from the old cursor, since cursor already holds the new one.
            int count = (dataValid && oldCursor != null) ? oldCursor.getCount() : 0;
            rowIdColumn = -1;
            dataValid = false;
            notifyItemRangeRemoved(0, count);
        }

        // The old cursor is returned open; closing it is the caller's job.
        return oldCursor;
    }
}
