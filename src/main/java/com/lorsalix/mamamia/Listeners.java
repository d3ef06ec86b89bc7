/*
 * Groups three callback interfaces: scroll reset, move and swipe events; a cloud-data-difference
 * notice; and a boolean toggle change.
 */
package com.lorsalix.mamamia;

public class Listeners
{
    public interface ScrollListener
    {
        void    onReset();
        void    onMove(int index, int position);
        void    onSwipe(int index, int movePosition);
    }

    public interface ClickListener
    {
        void    onCloudDataDifferent();
    }

    public interface ToggleListener
    {
        void    onChanged(boolean toggle);
    }
}
