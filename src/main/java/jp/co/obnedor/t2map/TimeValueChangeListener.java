/*
 * Callback that TimePanel implements so it repaints on value changes.
 */
package jp.co.obnedor.t2map;

import java.util.EventListener;

public interface TimeValueChangeListener extends EventListener{
    public void valueChanged();
}
