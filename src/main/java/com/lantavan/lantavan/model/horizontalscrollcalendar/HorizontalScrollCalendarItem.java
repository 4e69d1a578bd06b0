/*
 * A date fixed at construction, paired with an active flag that starts false until setActive
 * changes it.
 */
package com.lantavan.lantavan.model.horizontalscrollcalendar;

import java.util.Date;

public class HorizontalScrollCalendarItem {

    private Date date;
    private boolean active;

    public HorizontalScrollCalendarItem(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
