/*
 * Highlights at most one day in a MaterialCalendarView. shouldDecorate matches only the stored
 * date, and decorate then applies the selection drawable together with the text colour. The
 * setters let the same decorator be moved to another day or restyled.
 */
package com.dalvirel.demosot.flows.main;

import android.graphics.drawable.Drawable;
import android.text.style.ForegroundColorSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

public class SingleDayDecorator implements DayViewDecorator {

    private Drawable drawable;
    private CalendarDay date;
    private int dateTextColor;

    public SingleDayDecorator(Drawable drawable, int color, CalendarDay date) {
        this.drawable = drawable;
        this.date = date;
        this.dateTextColor = color;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {

        // A null date matches no day, so nothing is decorated.
        return date != null && date.equals(day);
    }

    @Override
    public void decorate(DayViewFacade view) {

        // Without a drawable nothing is applied, and that includes the text colour.
        if(drawable!=null) {
            view.setSelectionDrawable(drawable);
            view.addSpan(new ForegroundColorSpan(dateTextColor));
        }

    }

    public CalendarDay getDate(){
        return date;
    }

    public void setDate(CalendarDay date){
        this.date = date;
    }

    public int getDateTextColor() {
        return dateTextColor;
    }

    public void setDateTextColor(int dateTextColor) {
        this.dateTextColor = dateTextColor;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }
}
