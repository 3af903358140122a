/*
 * Runs the app's one screen: a form to add or edit an event above a list of all stored events. The
 * upcoming and past flows of EventsViewModel are joined into one list that also fills rows, so a
 * list position leads to its event: a tap edits it and a long press deletes it. Each startForm
 * makes a new AddEditEventViewModel that showForm displays, and save copies the views back into
 * it.
 */
package com.elvodex

import android.app.Activity
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.elvodex.data.database.AppDatabase
import com.elvodex.data.model.Event
import com.elvodex.data.model.EventColor
import com.elvodex.data.model.EventIcon
import com.elvodex.data.repository.EventRepository
import com.elvodex.ui.viewmodel.AddEditEventUiState
import com.elvodex.ui.viewmodel.AddEditEventViewModel
import com.elvodex.ui.viewmodel.EventsViewModel
import com.elvodex.widget.WidgetUpdateHelper
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    private val scope = MainScope()
    private lateinit var repository: EventRepository
    private lateinit var eventsViewModel: EventsViewModel
    private lateinit var formViewModel: AddEditEventViewModel
    /**
     * Lets startForm cancel the old collector before swapping view models, so a late state from
     * the old form cannot overwrite the views.
     */
    private var formJob: Job? = null
    /**
     * Same order as the adapter's strings; the click listeners look events up by list position.
     */
    private var rows: List<Event> = emptyList()

    private lateinit var nameInput: EditText
    private lateinit var datePicker: DatePicker
    private lateinit var iconSpinner: Spinner
    private lateinit var colorSpinner: Spinner
    private lateinit var patternInput: EditText
    private lateinit var reminderCheck: CheckBox
    private lateinit var errorText: TextView
    private lateinit var listAdapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        repository = EventRepository(AppDatabase.getDatabase(this).eventDao())
        eventsViewModel = EventsViewModel(repository)

        nameInput = requireViewById(R.id.name_input)
        datePicker = requireViewById(R.id.date_picker)
        iconSpinner = requireViewById(R.id.icon_spinner)
        colorSpinner = requireViewById(R.id.color_spinner)
        patternInput = requireViewById(R.id.pattern_input)
        reminderCheck = requireViewById(R.id.reminder_check)
        errorText = requireViewById(R.id.error_text)
        // Entries are listed in declaration order, so a spinner position equals the enum ordinal,
        // which showForm and save rely on.
        iconSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, EventIcon.entries)
        colorSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, EventColor.entries)
        requireViewById<Button>(R.id.save_button).setOnClickListener { save() }
        requireViewById<Button>(R.id.new_button).setOnClickListener { startForm(null) }

        listAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        val list = requireViewById<ListView>(R.id.event_list)
        list.adapter = listAdapter
        list.setOnItemClickListener { _, _, position, _ -> startForm(rows[position].id) }
        list.setOnItemLongClickListener { _, _, position, _ ->
            eventsViewModel.deleteEvent(rows[position])
            true
        }

        // combine first emits once both flows have a value, then again on every change to either.
        scope.launch {
            eventsViewModel.upcomingEvents
                .combine(eventsViewModel.pastEvents) { upcoming, past -> upcoming + past }
                .collect { events ->
                    rows = events
                    listAdapter.clear()
                    listAdapter.addAll(events.map(::rowText))
                    // Runs on every emission, the first included, so adds, edits and deletes made
                    // here also reach the widget.
                    WidgetUpdateHelper.updateWidgets(this@MainActivity)
                }
        }
        startForm(null)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * A fresh view model for each new (null) or edited event, as a screen of its own would have.
     */
    private fun startForm(eventId: Long?) {
        formJob?.cancel()
        formViewModel = AddEditEventViewModel(repository)
        // A null id leaves the defaults of AddEditEventUiState: empty name, today, first icon and
        // colour.
        formViewModel.loadEvent(eventId)
        // uiState has a current value, so collecting fills the views at once and again after each
        // change, such as a finished load.
        formJob = scope.launch { formViewModel.uiState.collect(::showForm) }
    }

    private fun showForm(state: AddEditEventUiState) {
        nameInput.setText(state.name)
        // DatePicker months start at 0 and LocalDate months at 1, so March, with monthValue 3, is
        // passed as 2.
        datePicker.updateDate(state.date.year, state.date.monthValue - 1, state.date.dayOfMonth)
        iconSpinner.setSelection(state.selectedIcon.ordinal)
        colorSpinner.setSelection(state.selectedColor.ordinal)
        patternInput.setText(state.pattern.orEmpty())
        reminderCheck.isChecked = state.reminderEnabled
        errorText.text = state.errorMessage.orEmpty()
    }

    /**
     * The view model only hears of edits here, on Save; typing alone does not update it.
     */
    private fun save() {
        with(formViewModel) {
            updateName(nameInput.text.toString())
            updateDate(LocalDate.of(datePicker.year, datePicker.month + 1, datePicker.dayOfMonth))
            updateIcon(EventIcon.entries[iconSpinner.selectedItemPosition])
            updateColor(EventColor.entries[colorSpinner.selectedItemPosition])
            updatePattern(patternInput.text.toString().ifBlank { null })
            updateReminderEnabled(reminderCheck.isChecked)
            // On success a blank form starts; otherwise the form stays and any error the view
            // model sets shows through showForm.
            saveEvent { saved -> if (saved) startForm(null) }
        }
    }

    /**
     * Example row: the STAR icon string, then "Concert  in 4 days" for an event 4 days ahead.
     */
    private fun rowText(event: Event): String {
        val days = when {
            // Checked first so a same-day event reads "Today" and not "in 0 days".
            eventsViewModel.isEventToday(event.date) -> "Today"
            eventsViewModel.isEventInPast(event.date) ->
                "${eventsViewModel.getDaysSinceEvent(event.date)} days ago"
            else -> "in ${eventsViewModel.getDaysUntilEvent(event.date)} days"
        }
        return "${EventIcon.getDisplayName(event.icon)} ${event.name}  $days"
    }
}
