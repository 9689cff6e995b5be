/*
 * Shows check-in sessions either as a month grid with a list of the chosen day's sessions, or as a
 * single-day WeekView timeline, and lets the user switch between the two. The overridden
 * setContentView assigns every view field, so onCreate must call it before it styles any view.
 * setCalendar then wires the mode buttons, month arrows and swipe gestures, and builds the shared
 * CalendarData before the first redraw. Each navigation step or day tap changes CalendarData and
 * calls invalidateCalendar, which rebuilds the grid adapter, the day label and the session list
 * from it. The timeline gets its events month by month through onMonthChange, which reads the
 * sessions from ApplicationData.
 */
package com.raltalix.quavovel.activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.listeners.OnSwipeTouchListener;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.SessioneCheckin;
import com.raltalix.quavovel.ui.components.customcalendar.CalendarAdapter;
import com.raltalix.quavovel.ui.components.customcalendar.CalendarData;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the WeekView month loader. The click and long-press callbacks it also implements only
 * show toasts.
 */
public class SessionCalendarActivity extends DeaActivity implements WeekView.EventClickListener, MonthLoader.MonthChangeListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener
{
    private RecyclerView recyclerView;
    private TextView currentMonth;
    private TextAwesome btnBack;
    private TextAwesome btnForward;
    /**
     * Holds the selected date, the displayed month and the view mode. It is created in setCalendar
     * and read by every touch and date callback in this class.
     */
    private CalendarData calendarData;
    private ViewGroup btnVistaMese;
    private ViewGroup btnVistaGiorno;
    private ViewGroup btnVistaAgenda;
    /**
     * Timeline for the day and agenda modes. setContentView limits it to one visible day, and the
     * month mode hides it.
     */
    private WeekView mWeekView;
    private TextView tvGiorno;
    private ListView lvSessioni;
    private LinearLayout llCalendarController;
    private TextView tvTitoloList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Goes through the override below, which assigns the view fields that every following line
        // uses.
        setContentView(R.layout.activity_session_calendar);

        String title=getIntent().getStringExtra("TITLE");
        tvTitoloList.setText(title);
        Utility.setViewGroupTextColor(llCalendarController,Color.parseColor("#3d3d3d"));
        // The ARGB colour has alpha 7f, so these button backgrounds are about half transparent
        // over the light grey.
        btnVistaGiorno.setBackground(ThemeSettings.getGradientDrawable(Color.parseColor("#7ff4f4f4")));
        btnVistaMese.setBackground(ThemeSettings.getGradientDrawable(Color.parseColor("#7ff4f4f4")));
        btnVistaAgenda.setBackground(ThemeSettings.getGradientDrawable(Color.parseColor("#7ff4f4f4")));

        mWeekView.setHeaderRowBackgroundColor(Color.parseColor("#f4f4f4"));
        mWeekView.setHeaderColumnTextColor(Color.parseColor("#3d3d3d"));
        mWeekView.setTodayHeaderTextColor(Color.parseColor("#3d3d3d"));
        mWeekView.setTodayBackgroundColor(Color.WHITE);
        mWeekView.setDayBackgroundColor(Color.WHITE);
        mWeekView.setBackgroundColor(Color.parseColor("#f4f4f4"));
        mWeekView.setEventTextColor(Color.parseColor("#3d3d3d"));

        // Registers this activity so that WeekView requests each month's events from
        // onMonthChange.
        mWeekView.setMonthChangeListener(this);
        // Installs the formats for the timeline's day header and hour column.
        setupDateTimeInterpreter(false);

        // Runs after the views exist. It attaches the listeners, creates calendarData and draws
        // the first month.
        setCalendar();
    }

    @Override
    public void setContentView(int layoutResID)
    {
        // The lookups below only find views once the layout has been inflated here.
        super.setContentView(layoutResID);

        tvTitoloList=(TextView)findViewById(R.id.tvTitoloList);
        llCalendarController=(LinearLayout)findViewById(R.id.llCalendarController);
        btnBack = (TextAwesome) findViewById(R.id.btnBack);
        btnForward = (TextAwesome) findViewById(R.id.btnForward);

        btnVistaMese = (ViewGroup) findViewById(R.id.btnVistaMese);
        btnVistaGiorno = (ViewGroup) findViewById(R.id.btnVistaGiorno);
        btnVistaAgenda = (ViewGroup) findViewById(R.id.btnVistaAgenda);
        recyclerView = (RecyclerView) findViewById(R.id.gridview);
        currentMonth = (TextView) findViewById(R.id.currentMonth);
        mWeekView = (WeekView) findViewById(R.id.weekView);
        // One visible day turns the WeekView into a single-day timeline.
        mWeekView.setNumberOfVisibleDays(1);
        tvGiorno = (TextView) findViewById(R.id.tvGiorno);
        lvSessioni = (ListView)findViewById(R.id.lvSessioni);
    }

    @Override
    public boolean showHeaderImage()
    {
        return false;
    }

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect)
    {
        // Feedback is only a short toast. The event and its rectangle are not used.
        Toast.makeText(this, "Clicked", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEventLongPress(WeekViewEvent event, RectF eventRect)
    {
        Toast.makeText(this, "Long pressed event", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEmptyViewLongPress(Calendar time)
    {
        Toast.makeText(this, "Empty view long pressed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth)
    {
        List<WeekViewEvent> events = new ArrayList<>();

        // WeekView passes months as 1 to 12, while Calendar.MONTH counts from 0. So March arrives
        // as 3 and becomes 2 before the comparison below.
        newMonth=newMonth-1;
        List<SessioneCheckin> checkIn=ApplicationData.getSessioniCheckin();
        for (SessioneCheckin sessione:checkIn)
        {
            // Sessions whose isStato flag is false are left off the timeline.
            if (!sessione.isStato())
                continue;

            Calendar startTime = Calendar.getInstance();
            startTime.setTime(sessione.getSessione_ValidoDal());
            Calendar endTime=Calendar.getInstance();
            endTime.setTime(sessione.getSessione_ValidoAl());

            // A session is placed only by its start. One running from 31 January to 1 February is
            // returned for the January request and not for February.
            if (startTime.get(Calendar.YEAR)==newYear && startTime.get(Calendar.MONTH)==newMonth)
            {
                // The session id becomes the event id and its name becomes the event title. Every
                // event gets the same fill colour.
                WeekViewEvent event = new WeekViewEvent(sessione.getId(),sessione.getNome(),startTime,endTime);
                event.setColor(Color.parseColor("#cae3fd"));
                events.add(event);
            }
        }

        return events;
    }

    /**
     * Formats the day header as a relative word or a weekday name plus the date, and the hour
     * column in the device's time format.
     */
    private void setupDateTimeInterpreter(final boolean shortDate)
    {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter()
        {
            @Override
            public String interpretDate(Calendar date)
            {
                String quando;
                SimpleDateFormat weekdayNameFormat;
                SimpleDateFormat dateFormat;
                Calendar now = Calendar.getInstance();
                // Only dates in the current year and month get a relative word. All other dates
                // take the else branch.
                if (date.get(Calendar.YEAR)==now.get(Calendar.YEAR) && date.get(Calendar.MONTH)==now.get(Calendar.MONTH))
                {
                    // A relative word is paired with the day and the full month name, for example
                    // the today string followed by "15 March" in an English locale.
                    dateFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());
                    // A difference in days within the same month: for example, the 14th viewed
                    // on the 15th gives -1, which means yesterday.
                    int daysDiff = date.get(Calendar.DAY_OF_MONTH) - now.get(Calendar.DAY_OF_MONTH);
                    if (daysDiff == -1)
                        quando = getString(R.string.yesterday);
                    else if (daysDiff == 1)
                        quando = getString(R.string.tomorrow);
                    else if (daysDiff == 0)
                        quando = getString(R.string.today);
                    else
                    {
                        // Dates in this month more than one day away get the weekday name plus the
                        // locale's short numeric date, which replaces the day-and-month format
                        // chosen above.
                        weekdayNameFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
                        quando = weekdayNameFormat.format(date.getTime());
                        dateFormat = (SimpleDateFormat) DateFormat.getDateFormat(SessionCalendarActivity.this);
                    }

                    return quando + " " + dateFormat.format(date.getTime());
                }
                else
                {
                    weekdayNameFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
                    quando = weekdayNameFormat.format(date.getTime());
                    dateFormat = (SimpleDateFormat) DateFormat.getDateFormat(SessionCalendarActivity.this);
                    return quando +" "+dateFormat.format(date.getTime());
                }
            }

            @Override
            public String interpretTime(int hour)
            {
                // Builds today's date at the given hour with minutes and seconds zeroed. Hour 14
                // then shows as 14:00 or 2:00 PM, depending on the device's 24-hour setting.
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat timeFormat = (SimpleDateFormat)DateFormat.getTimeFormat(SessionCalendarActivity.this);
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                return timeFormat.format(cal.getTime());
            }
        });
    }

    public void setCalendar()
    {
        // Every button here acts on the first touch of a press rather than on release. It returns
        // true for ACTION_DOWN and false for every other action.
        btnVistaMese.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // Month mode redraws the grid, hides the timeline, and shows the selected
                        // day's label and session list.
                        calendarData.setTipoVista(CalendarData.TipoVista.MESE);
                        invalidateCalendar();
                        mWeekView.setVisibility(View.GONE);
                        tvGiorno.setVisibility(View.VISIBLE);
                        lvSessioni.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                return false;
            }
        });

        btnVistaGiorno.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // Day mode hides the day list, moves the timeline to the date held in
                        // calendarData, then shows the timeline.
                        calendarData.setTipoVista(CalendarData.TipoVista.GIORNO);
                        invalidateCalendar();
                        tvGiorno.setVisibility(View.GONE);
                        lvSessioni.setVisibility(View.GONE);
                        mWeekView.goToDate(calendarData.getCalendarDate());
                        mWeekView.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                return false;
            }
        });

        // The agenda button is hidden but still gets a listener, which behaves like the day button
        // apart from the mode it stores.
        btnVistaAgenda.setVisibility(View.GONE);
        btnVistaAgenda.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        calendarData.setTipoVista(CalendarData.TipoVista.AGENDA);
                        invalidateCalendar();
                        tvGiorno.setVisibility(View.GONE);
                        lvSessioni.setVisibility(View.GONE);
                        mWeekView.goToDate(calendarData.getCalendarDate());
                        mWeekView.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                return false;
            }
        });


        btnBack.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // The arrows only change the displayed month in calendarData and redraw.
                        // The timeline is not moved.
                        calendarData.goToPreviousMonth();
                        invalidateCalendar();
                        return true;
                    }
                }

                return false;
            }
        });

        btnForward.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        calendarData.goToNextMonth();
                        invalidateCalendar();
                        return true;
                    }
                }

                return false;
            }
        });

        // Swipes on the grid mirror the arrows: a swipe to the right goes back one month and a
        // swipe to the left goes forward one.
        recyclerView.setOnTouchListener(new OnSwipeTouchListener(this)
        {
            @Override
            public void onSwipeRight()
            {
                calendarData.goToPreviousMonth();
                invalidateCalendar();
            }

            @Override
            public void onSwipeLeft()
            {
                calendarData.goToNextMonth();
                invalidateCalendar();
            }
        });

        // each item is 1/7 of the width, just like seven columns
        recyclerView.setLayoutManager(new GridLayoutManager(this,7));

        // The grid may resize as its content changes, because each redraw installs a new adapter
        // whose item count may differ.
        recyclerView.setHasFixedSize(false);

        // Created after the listeners above are attached. They read this field only when a touch
        // arrives, so this order works.
        calendarData = new CalendarData();
        // Starts from the current date and time.
        calendarData.setDate(new Date());
        // load the grid for the current date
        invalidateCalendar();
    }

    /**
     * Redraws everything that depends on calendarData: the month header, a new grid adapter, the
     * day label and the session list. It is called after every change of date, month or view mode.
     */
    private void invalidateCalendar()
    {
        // month name.
        currentMonth.setText(calendarData.getMonthFullName(calendarData.getCurrentMonth()) + " " + calendarData.getCurrentYear());

        // reloading the adapter...
        recyclerView.setAdapter(new CalendarAdapter(this, calendarData, new CalendarAdapter.OnDateChangeListener()
        {
            @Override
            public void onDateChanged(CalendarData.CalendarItem item)
            {
                // Tapping a grid cell stores that date and redraws, which replaces this very
                // adapter and reloads the session list for the new selection.
                calendarData.setDate(item.getDate());
                invalidateCalendar();
                // Day mode also moves the timeline to the tapped date. Agenda mode only gets the
                // redraw.
                if (calendarData.getTipoVista()==CalendarData.TipoVista.MESE)
                {
                    CalendarioSessioniAdapter adapter = new CalendarioSessioniAdapter(SessionCalendarActivity.this, item);
                    lvSessioni.setAdapter(adapter);
                }else if (calendarData.getTipoVista()==CalendarData.TipoVista.GIORNO)
                {
                    mWeekView.goToDate(item.getCalendarDate());
                }
            }
        }));

        // With no selected day the method stops here, and the previous day label and session list
        // stay as they were.
        CalendarData.CalendarItem item=calendarData.getSelectedItem();
        if (item==null)
            return;

        String quando;
        SimpleDateFormat weekdayNameFormat;
        SimpleDateFormat dateFormat;
        Calendar now = Calendar.getInstance();
        // Uses the same wording rules as the timeline header: yesterday, today or tomorrow within
        // the current month, otherwise the weekday and a short date.
        if (item.getCalendarDate().get(Calendar.YEAR)==now.get(Calendar.YEAR) && item.getCalendarDate().get(Calendar.MONTH)==now.get(Calendar.MONTH))
        {
            dateFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());
            int daysDiff = item.getCalendarDate().get(Calendar.DAY_OF_MONTH) - now.get(Calendar.DAY_OF_MONTH);
            if (daysDiff == -1)
                quando = getString(R.string.yesterday);
            else if (daysDiff == 1)
                quando = getString(R.string.tomorrow);
            else if (daysDiff == 0)
                quando = getString(R.string.today);
            else
            {
                weekdayNameFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
                quando = weekdayNameFormat.format(item.getCalendarDate().getTime());
                dateFormat = (SimpleDateFormat) DateFormat.getDateFormat(this);
            }

            // trim removes the stray space at either end if one of the two parts is empty.
            tvGiorno.setText((quando + " " + dateFormat.format(item.getCalendarDate().getTime())).trim());
        }
        else
        {
            weekdayNameFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
            quando = weekdayNameFormat.format(item.getCalendarDate().getTime());
            dateFormat = (SimpleDateFormat) DateFormat.getDateFormat(this);
            tvGiorno.setText((quando +" "+dateFormat.format(item.getCalendarDate().getTime())).trim());
        }

        // Whenever a day is selected, its sessions are loaded into the list, even while the list
        // is hidden.
        CalendarioSessioniAdapter adapter = new CalendarioSessioniAdapter(this, item);
        lvSessioni.setAdapter(adapter);
    }

    /**
     * Lists one day's sessions ordered by start time. Each row shows the name and, for the start
     * and end, either a clock time or a marker word when the session begins before or ends after
     * that day.
     */
    private class CalendarioSessioniAdapter extends ArrayAdapter<SessioneCheckin>
    {
        private LayoutInflater inflater;
        private CalendarData.CalendarItem calendarItem;
        /**
         * A single Calendar reused by every getView call to read the day of month of a session's
         * start and end.
         */
        private Calendar calendar;

        public CalendarioSessioniAdapter(@NonNull Context context, CalendarData.CalendarItem calendarItem)
        {
            // Layout resource 0 is never inflated, because getView below builds each row itself.
            super(context, 0, calendarItem.sessions());
            this.calendarItem=calendarItem;
            inflater = LayoutInflater.from(context);
            calendar=Calendar.getInstance();
            // Sorts the list returned by sessions() by ascending start date. Equal starts compare
            // as 0 and keep their relative order, since Collections.sort is stable.
            Collections.sort(calendarItem.sessions(), new Comparator<SessioneCheckin>()
            {
                @Override
                public int compare(SessioneCheckin t0, SessioneCheckin t1)
                {
                    if (t0.getSessione_ValidoDal().before(t1.getSessione_ValidoDal()))
                        return -1;
                    else if (t0.getSessione_ValidoDal().after(t1.getSessione_ValidoDal()))
                        return 1;

                    return 0;
                }
            });
        }

        @Override
        public @NonNull
        View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
        {
            // A new row is inflated for every position and convertView is not reused. Inflating
            // with a null parent drops the layout's root params, so params are set below.
            ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.layout_calendar_day_detail,null);

            int width=RelativeLayout.LayoutParams.MATCH_PARENT;
            // Row height is 50 times the factor from Utility.getDensity, rounded: a factor of 2.0
            // gives 100 px and 1.5 gives 75 px.
            int height= (int) Math.round(50*Utility.getDensity(null));
            RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(width,height);

            TextView tvNomeSessione=(TextView)viewGroup.findViewById(R.id.tvNomeSessione);

            LinearLayout llOrari=(LinearLayout)viewGroup.findViewById(R.id.llOrari);
            TextView tvOraStart=(TextView)viewGroup.findViewById(R.id.tvOraStart);
            TextView tvOraEnd=(TextView)viewGroup.findViewById(R.id.tvOraEnd);

            SessioneCheckin item=getItem(position);

            tvNomeSessione.setText(item.getNome());

            calendar.setTime(item.getSessione_ValidoDal());
            // Only the day of month is compared. For a session from the 14th at 22:00 to the 15th
            // at 06:00 shown on the 15th, 14 < 15, so the start slot gets the end string while the
            // end slot shows 06:00.
            if (calendar.get(Calendar.DAY_OF_MONTH)<calendarItem.getCalendarDate().get(Calendar.DAY_OF_MONTH))
                tvOraStart.setText(getString(R.string.end));
            else
                tvOraStart.setText(DateFormat.getTimeFormat(getContext()).format(item.getSessione_ValidoDal()));

            calendar.setTime(item.getSessione_ValidoAl());
            // For the same session shown on the 14th, the end day 15 exceeds 14, so the end slot
            // gets the start string and the start slot shows 22:00.
            if (calendar.get(Calendar.DAY_OF_MONTH)>calendarItem.getCalendarDate().get(Calendar.DAY_OF_MONTH))
                tvOraEnd.setText(getString(R.string.start));
            else
                tvOraEnd.setText(DateFormat.getTimeFormat(getContext()).format(item.getSessione_ValidoAl()));

            // Gives the row its fixed height, with a width matching the list.
            viewGroup.setLayoutParams(lp);
            return viewGroup;
        }
    }
}
