// Stand-in for the unserved AigeStudio WheelPicker's wheel change listener, under the name the
// app's code calls.
package com.aigestudio.wheelpicker.core;

public interface b {
    /** An item was selected. */
    void a(int index, String item);

    /** The scroll state changed: 1 while dragged, 0 when idle. */
    void a(int state);

    /** The wheel was dragged by offset pixels. */
    void a(float offset, float angle);
}
