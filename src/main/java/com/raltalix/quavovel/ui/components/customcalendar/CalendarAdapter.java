/*
 * Shows a CalendarData as a list of cells: positions 0 to 6 are weekday headers from Monday to
 * Sunday, and every later position shows items() at that position minus 7. Each day cell carries
 * its CalendarItem as the view tag and is styled by setCalendarItem: grey text outside the focused
 * range, a blue ring for today, a filled light circle for the selected day and a blue dot when the
 * day has check-in sessions. A click on a tagged cell passes its item to the OnDateChangeListener.
 */
package com.raltalix.quavovel.ui.components.customcalendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltalix.quavovel.R;

import java.util.Calendar;

public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.ViewHolder> {
	private CalendarData calendarData;
	private Context context;
	private OnDateChangeListener dateChangeListener;

	public interface OnDateChangeListener {
		void onDateChanged(CalendarData.CalendarItem item);
	}

	public CalendarAdapter(Context context, CalendarData calendarData, OnDateChangeListener dateChangeListener) {
		this.context = context;
		this.calendarData = calendarData;
		this.dateChangeListener = dateChangeListener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		return new ViewHolder(inflater.inflate(R.layout.layout_item_calendar, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		holder.day.setGravity(Gravity.CENTER);
		// Cells are recycled, so colour, background and tag are reset here before setCalendarItem changes them.
		holder.day.setTextColor(Color.parseColor("#3d3d3d"));
		holder.parent.setBackground(null);
		holder.parent.setTag(null);
		// the first seven cells are the weekday headers, Monday first
		switch (position) {
            case 0:
                holder.day.setText(CalendarData.getDayShortName(Calendar.MONDAY));
                break;
            case 1:
                holder.day.setText(CalendarData.getDayShortName(Calendar.TUESDAY));
                break;
            case 2:
                holder.day.setText(CalendarData.getDayShortName(Calendar.WEDNESDAY));
                break;
            case 3:
                holder.day.setText(CalendarData.getDayShortName(Calendar.THURSDAY));
                break;
            case 4:
                holder.day.setText(CalendarData.getDayShortName(Calendar.FRIDAY));
                break;
            case 5:
                holder.day.setText(CalendarData.getDayShortName(Calendar.SATURDAY));
                break;
            case 6:
                holder.day.setText(CalendarData.getDayShortName(Calendar.SUNDAY));
                break;
            default:
                // Position 7 maps to the first item; items() is read on every bind, so cells show
                // whatever list CalendarData built last.
                holder.setCalendarItem(calendarData.items().get(position - 7));
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Seven header cells plus the days: 49 for a 42-day month grid, 14 for a seven-day week
        // row.
        return calendarData.items().size() + 7;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup parent;
        private TextView day;
        private ImageView img;

        ViewHolder(View itemView) {
            super(itemView);
            // The item layout's root must be a ViewGroup holding the R.id.day text and the
            // R.id.img image.
            parent = (ViewGroup) itemView;
            day = (TextView) itemView.findViewById(R.id.day);
            img = (ImageView) itemView.findViewById(R.id.img);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is null on header cells, including a recycled day cell that is now
                    // showing a header, so those clicks do nothing.
                    if (view.getTag() != null && dateChangeListener != null)
                        dateChangeListener.onDateChanged((CalendarData.CalendarItem) view.getTag());
                }
            });
        }

        void setCalendarItem(CalendarData.CalendarItem calendarItem) {
            parent.setTag(calendarItem);
            day.setText(calendarItem.getDayOfMonth());
            // The background and tag were reset in onBindViewHolder.
            if (!calendarItem.isFocused()) {
                // Grey can be replaced below, because today's blue and the selected day's dark
                // text are applied afterwards.
                day.setTextColor(Color.LTGRAY);
            }

            if (calendarItem.isToday()) {
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setStroke(1, Color.parseColor("#007dff"));

                parent.setBackground(circle);
                day.setTextColor(Color.parseColor("#007dff"));
            }

            // Runs after the today check, so when today is also the selected day, the filled
            // circle and dark text replace the blue ring.
            if (calendarItem.isSelected()) {
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);

                circle.setColor(Color.parseColor("#cae3fd"));
                parent.setBackground(circle);
                day.setTextColor(Color.parseColor("#3d3d3d"));
            }

            if (!calendarItem.sessions().isEmpty()) {
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);

                circle.setColor(Color.parseColor("#007dff"));
                // A 10 by 10 pixel intrinsic size gives the dot its size in the image view.
                circle.setSize(10,10);
                img.setImageDrawable(circle);
                img.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the dot's space, so day numbers line up whether
                // or not a day has sessions.
                img.setVisibility(View.INVISIBLE);
            }
        }
    }
}
