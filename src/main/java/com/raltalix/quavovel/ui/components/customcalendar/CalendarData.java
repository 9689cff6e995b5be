/*
 * Holds the date being shown and a view mode, and turns them into the list of CalendarItem cells
 * the grid displays. Each of setDate, goToNextMonth, goToPreviousMonth and a setTipoVista that
 * changes the mode rebuilds the list in invalidateCalendar. Month mode yields 42 days, starting on
 * the Monday on or before the first of the month and running to six weeks. Week mode yields Monday
 * to Sunday of the current date's week, and AGENDA yields an empty list. The constructor builds no
 * items, so the list stays empty until one of those calls.
 */
package com.raltalix.quavovel.ui.components.customcalendar;

import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.SessioneCheckin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CalendarData {
	/**
	 * getCalendarDate returns this object itself, so changing it directly does not rebuild the
	 * items.
	 */
	private Calendar currentDate = Calendar.getInstance();
	private Calendar todayDate = Calendar.getInstance();
	private List<CalendarItem> calendarItems;
	private TipoVista tipoVista;

    public CalendarData() {

        this.todayDate.setTime(new Date());
		calendarItems = new ArrayList<>();
		tipoVista = TipoVista.MESE;
	}

    public void setDate(Date value) {
        this.currentDate.setTime(value);
        invalidateCalendar();
    }

	public Date getDate() {
		return this.currentDate.getTime();
	}

	public Calendar getCalendarDate() {
		return this.currentDate;
	}

    public int getCurrentMonth() {
        return currentDate.get(Calendar.MONTH);
    }

    public int getCurrentYear() {
        return currentDate.get(Calendar.YEAR);
    }

    private void invalidateCalendar() {
        calendarItems.clear();
        Calendar builder = (Calendar) currentDate.clone();
        // number of days between Monday and the first shown day
        int delta = 0;
        if (tipoVista == TipoVista.MESE) {
            builder.set(Calendar.DAY_OF_MONTH, currentDate.getActualMinimum(Calendar.DAY_OF_MONTH));
            int firstDay = builder.get(Calendar.DAY_OF_WEEK);



			// Maps the weekday of the 1st to how many earlier days fill the Monday-first row; a
			// month starting on a Wednesday gives 2.
			switch (firstDay) {
                case Calendar.MONDAY:
                    delta = 0;
                    break;
                case Calendar.TUESDAY:
                    delta = 1;
                    break;
                case Calendar.WEDNESDAY:
                    delta = 2;
                    break;
                case Calendar.THURSDAY:
                    delta = 3;
                    break;
                case Calendar.FRIDAY:
                    delta = 4;
                    break;
                case Calendar.SATURDAY:
                    delta = 5;
                    break;
                case Calendar.SUNDAY:
                    delta = 6;
                    break;
            }


			builder.setTime(currentDate.getTime());
			// Sets the day to -delta, which the lenient Calendar rolls back into the previous
			// month, and the loop then steps forward delta times. For delta 2 after a 30-day
			// month, the day becomes that month's 28th and the items are its 29th and 30th, the
			// Monday and Tuesday.
			builder.set(Calendar.DAY_OF_MONTH, currentDate.getActualMinimum(Calendar.DAY_OF_MONTH) - delta - 1);
			for (int i = 0; i < delta; i++) {
				builder.set(Calendar.DAY_OF_MONTH, builder.get(Calendar.DAY_OF_MONTH) + 1);
				calendarItems.add(new CalendarItem(builder.getTime(), false));
			}
			int daysInMonth = currentDate.getActualMaximum(Calendar.DAY_OF_MONTH);
			builder.setTime(currentDate.getTime());
			for (int i = 1; i <= daysInMonth; i++) {
				builder.set(Calendar.DAY_OF_MONTH, i);
				CalendarItem ci = new CalendarItem(builder.getTime(), true);

				// Only days of the shown month get sessions; padding days stay unfocused with
				// empty lists.
				List<SessioneCheckin> checkInSessions = findSessions(builder);

				ci.sessions().addAll(checkInSessions);

				calendarItems.add(ci);
			}
			// fill up to six full weeks
			delta = 42 - calendarItems.size();
			builder.setTime(currentDate.getTime());
			// Stepping past the last day rolls into the next month, so the trailing items are its
			// 1st, 2nd and so on. A 31-day month starting on a Wednesday gives 2 + 31 = 33 items
			// and 9 trailing days; the count always lies between 5 and 14.
			builder.set(Calendar.DAY_OF_MONTH, daysInMonth);
			for (int i = 0; i < delta; i++) {
				builder.set(Calendar.DAY_OF_MONTH, builder.get(Calendar.DAY_OF_MONTH) + 1);
				calendarItems.add(new CalendarItem(builder.getTime(), false));
			}
		} else if(tipoVista == TipoVista.GIORNO) {
			// Here the weekday is that of the current date itself, so delta counts back to the
			// Monday of its week.
			int firstDay = builder.get(Calendar.DAY_OF_WEEK);
			switch (firstDay) {
                case Calendar.MONDAY:
                    delta = 0;
                    break;
                case Calendar.TUESDAY:
                    delta = 1;
                    break;
                case Calendar.WEDNESDAY:
                    delta = 2;
                    break;
                case Calendar.THURSDAY:
                    delta = 3;
                    break;
                case Calendar.FRIDAY:
                    delta = 4;
                    break;
                case Calendar.SATURDAY:
                    delta = 5;
                    break;
                case Calendar.SUNDAY:
                    delta = 6;
                    break;
            }
			// For Thursday the 2nd, delta is 3 and the day is set to -2; the first step lands on
			// Monday, the previous month's second-to-last day, and the last step on Sunday the
			// 5th.
			builder.set(Calendar.DAY_OF_MONTH, currentDate.get(Calendar.DAY_OF_MONTH) - delta - 1);
			for(int i=0;i<7;i++) {
				builder.set(Calendar.DAY_OF_MONTH, builder.get(Calendar.DAY_OF_MONTH) + 1);
                // Days outside the current date's month are unfocused and are not searched for
                // sessions.
                CalendarItem ci = new CalendarItem(builder.getTime(), builder.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH));
                if (ci.isFocused()) {
                    List<SessioneCheckin> checkInSessions = findSessions(builder);

                    ci.sessions().addAll(checkInSessions);
                }
                calendarItems.add(ci);
            }
		}
	}

    /**
     * Matches a session only when its ValidoDal or ValidoAl date falls on the given day, comparing
     * year, month and day so that the time of day is ignored. Days strictly inside a longer
     * session do not match, and sessions whose isStato() is false are skipped.
     */
    private List<SessioneCheckin> findSessions(Calendar calendar) {
        Calendar calValidoDal = Calendar.getInstance();
        Calendar calValidoAl = Calendar.getInstance();

        List<SessioneCheckin> result = new ArrayList<>();

        List<SessioneCheckin> checkInSessions = ApplicationData.getSessioniCheckin();
        for (SessioneCheckin session : checkInSessions) {
            if (session.isStato()) {
                calValidoDal.setTime(session.getSessione_ValidoDal());
                calValidoAl.setTime(session.getSessione_ValidoAl());

                if ((calValidoDal.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                        && calValidoDal.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
                        && calValidoDal.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH))
                        ||
                        (calValidoAl.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                                && calValidoAl.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
                                && calValidoAl.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH))
                        ) {
                        result.add(session);
                }
            }
        }
        return result;
    }

    private String getMonthName(int month, String format) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat month_date = new SimpleDateFormat(format);

        // The day is set to 1 before the month, so a date such as the 31st cannot roll the chosen
        // month over, as February would roll into March.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, month);
        return month_date.format(cal.getTime());
    }

    private static String getDayName(int day, String format) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dayFormat = new SimpleDateFormat(format);

        // Moves to the given weekday within the current week; only the weekday name is formatted.
        cal.set(Calendar.DAY_OF_WEEK, day);
        return dayFormat.format(cal.getTime());
    }

    public String getMonthFullName(int month) {
        return getMonthName(month, "MMMM");
    }

    public String getMonthMediumName(int month) {
        return getMonthName(month, "MMM");
    }

    public String getMonthShortName(int month) {
        return getMonthName(month, "MM");
    }

    public static String getDayFullName(int day) {
        return getDayName(day, "EEEE");
    }

    public static String getDayShortName(int day) {
        return getDayName(day, "EEE");
    }

    /**
     * In month mode, add clamps the day, so January 31 becomes the last day of February; in week
     * mode the lenient set moves exactly seven days, across month ends too.
     */
    public void goToNextMonth() {
        if (tipoVista == TipoVista.MESE)
		    currentDate.add(Calendar.MONTH, 1);
		else if(tipoVista == TipoVista.GIORNO) {
			currentDate.set(Calendar.DAY_OF_MONTH, currentDate.get(Calendar.DAY_OF_MONTH) + 7);
		}
		invalidateCalendar();
	}

    public void goToPreviousMonth() {
        if (tipoVista == TipoVista.MESE) {
            currentDate.add(Calendar.MONTH, -1);
        } else if(tipoVista == TipoVista.GIORNO) {
            currentDate.set(Calendar.DAY_OF_MONTH, currentDate.get(Calendar.DAY_OF_MONTH) - 7);
        }
        invalidateCalendar();
    }

    public List<CalendarItem> items() {
        return calendarItems;
    }

	public void setTipoVista(TipoVista tipoVista) {
        if (this.tipoVista != tipoVista) {
            this.tipoVista = tipoVista;
            invalidateCalendar();
        }
    }

    public TipoVista getTipoVista() {
        return tipoVista;
    }

    /**
     * Returns the first item marked selected, or null when there is none, as in the AGENDA mode's
     * empty list.
     */
    public CalendarItem getSelectedItem() {
		Iterator<CalendarItem> iterator = calendarItems.iterator();
		while (iterator.hasNext()) {
			CalendarItem item = iterator.next();
			if (item.isSelected()) return item;
		}
		return null;
	}

    public enum TipoVista {
		MESE,
		GIORNO,
		AGENDA
	}
    /**
     * Inner class, so each item compares its date with the enclosing todayDate and currentDate
     * when it is built; these flags do not follow later changes, except isSelected through
     * setSelected.
     */
    public class CalendarItem {
        private boolean focused;
        private Calendar calendar = Calendar.getInstance();
        private boolean isToday;
        private boolean isSelected;

        private List<SessioneCheckin> sessions;

        public CalendarItem(Date date, boolean focused) {

			calendar.setTime(date);
			this.focused = focused;
			// todayDate is set only in the CalendarData constructor, so an instance kept past
			// midnight still marks the earlier day.
			this.isToday = (calendar.get(Calendar.YEAR) == todayDate.get(Calendar.YEAR)
					&& calendar.get(Calendar.MONTH) == todayDate.get(Calendar.MONTH)
					&& calendar.get(Calendar.DAY_OF_MONTH) == todayDate.get(Calendar.DAY_OF_MONTH));

			this.isSelected = (calendar.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)
					&& calendar.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH)
					&& calendar.get(Calendar.DAY_OF_MONTH) == currentDate.get(Calendar.DAY_OF_MONTH));

            sessions = new ArrayList<>();
        }

        public List<SessioneCheckin> sessions() {
            return sessions;
        }

        public String getDayOfMonth() {
			return String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		}

		public Date getDate() {
			return calendar.getTime();
		}

		public boolean isFocused() {
			return focused;
		}

		public boolean isToday() {
			return isToday;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean value) {
			isSelected = value;
		}

		public Calendar getCalendarDate() {
			return calendar;
		}
	}
}
