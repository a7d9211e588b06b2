/*
 * Callback taking start and end Calendar values and a day of month, and supplying a list of label
 * strings.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import java.util.Calendar;
import java.util.List;

public interface CalendarListener {

    public void setStartDate(Calendar startTime);

    public void setEndDate(Calendar endTime);

    public void setDayOfMonth(int day);

    public List<String> getLabels();

}
