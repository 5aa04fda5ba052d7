/*
 * Draws a line chart of stored step counts against a day number, with a dashed straight trend line
 * over the same days. initView binds the views, reads the FITBIT_CHART preference to choose the
 * title and labels, then calls populateChart. populateChart loads every Steps record, turns each
 * parsed date into an x position counted from the first record's year, builds both datasets and
 * sets up the axes. The first and last records, in the order returned, bound the date range used
 * for the x-axis labels.
 */
package com.dalvirel.demosot.flows.main.healthtracker

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.dalvirel.demosot.R
import com.dalvirel.demosot.models.Steps
import com.dalvirel.demosot.utility.SystemManager
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class StepsChartActivity : AppCompatActivity() {

    /**
     * Set from the FITBIT_CHART preference in initView; it picks the title and the dataset labels.
     */
    private var fitbitChart = false
    private lateinit var lineChart: LineChart
    private lateinit var imageViewExit: ImageView
    private lateinit var textViewTitleReport: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey_response_neck_disability)
        initView()
    }

    fun initView() {
        lineChart = findViewById(R.id.lineChart)
        imageViewExit = findViewById(R.id.imageViewExit)
        textViewTitleReport = findViewById(R.id.textViewTitleReport)
        imageViewExit.setOnClickListener { finish() }
        fitbitChart = SystemManager.getPreferenceBooleanValue(this, "FITBIT_CHART")
        if (fitbitChart) textViewTitleReport.text = getString(R.string.fitbit_trend)
        populateChart()
    }

    fun populateChart() {

        val typeface = ResourcesCompat.getFont(this, R.font.font_medium)
        textViewTitleReport.typeface = typeface

        // Every stored date is parsed with this one pattern; a string that does not match throws
        // ParseException, which each call site catches and logs.
        val sdf = SimpleDateFormat("MM/dd/yyyy HH:mm:ss aa", Locale.US)

        var steps = Steps.listAll(Steps::class.java)

        val entries = ArrayList<Entry>()

        // With no records the method returns before any data or axis setup, so the chart stays
        // empty.
        if (steps == null || steps.size < 1) return

        // Index 0 acts as the slope and index 1 as the offset of the trend line; with 10 and 2000,
        // day 5 plots at 10 * 5 + 2000 = 2050.
        val coeffsList = SystemManager.calculateSlopeAndOffsetSteps(steps)

        val trendEntries = ArrayList<Entry>()

        // Maps day-number strings to axis labels; it stays null if either end date fails to parse,
        // and then every x label is blank.
        var months: Map<String, String>? = null
        try {
            months = SystemManager.getDays(sdf.parse(steps[0].date), sdf.parse(steps[steps.size - 1].date),
                SystemManager.getDate(sdf.parse(steps[0].date)), SystemManager.getDate(sdf.parse(steps[steps.size - 1].date)))
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // Holds the first record's date only so that its year can anchor the day count below.
        val c = Calendar.getInstance()

        try {
            c.time = sdf.parse(steps[0].date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // Days count on from the first entry's year.
        var dayOfYear = 0
        var maxValue = 0
        for (sRate in steps) {
            // Negative counts are skipped entirely, so they add no data point and no trend point,
            // and they never raise the axis maximum.
            if (sRate.numOfSteps >= 0) {
                if (sRate.numOfSteps > maxValue) maxValue = sRate.numOfSteps
                var date = 0
                // If parsing fails, date stays 0.
                try {
                    val parsed = sdf.parse(sRate.date)
                    // Each year from the first entry's year up to this one's adds its own length.
                    // Example: 364 followed by 2 in a non-leap first year plots the second point at 367.
                    date = SystemManager.getDate(parsed) + SystemManager.daysInYearsBefore(c.get(Calendar.YEAR), parsed)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                dayOfYear = date
                entries.add(BarEntry(dayOfYear.toFloat(), sRate.numOfSteps.toFloat()))
                // Trend points share the x positions of the data points, so the dashed line covers
                // the same days.
                trendEntries.add(BarEntry(dayOfYear.toFloat(), (coeffsList[0] * dayOfYear + coeffsList[1]).toFloat()))
            }
        }

        val dataSet: LineDataSet = if (fitbitChart) LineDataSet(entries, getString(R.string.fitbit_steps)) else LineDataSet(entries, getString(R.string.steps))
        dataSet.valueTypeface = typeface
        dataSet.setDrawFilled(false)
        dataSet.setDrawValues(false)
        dataSet.circleRadius = 3.0f
        dataSet.setDrawCircleHole(false)
        dataSet.color = ContextCompat.getColor(this, R.color.dalvirelBlueColor)
        dataSet.setCircleColor(ContextCompat.getColor(this, R.color.dalvirelBlueColor))
        val trendDataSet: LineDataSet = if (fitbitChart) LineDataSet(trendEntries, getString(R.string.fitbit_steps_trend)) else LineDataSet(trendEntries, getString(R.string.steps_trend))
        trendDataSet.valueTypeface = typeface
        trendDataSet.setDrawFilled(false)
        trendDataSet.color = ContextCompat.getColor(this, R.color.dalvirelRedColor)
        trendDataSet.setDrawValues(false)
        trendDataSet.setDrawIcons(false)
        trendDataSet.setDrawCircles(false)
        trendDataSet.setDrawCircleHole(false)
        trendDataSet.enableDashedLine(10f, 5f, 0f)

        val lineData = LineData(dataSet, trendDataSet)
        lineChart.data = lineData

        lineChart.description = null
        lineChart.legend.isEnabled = true
        lineChart.legend.typeface = typeface

        // Looks up the integer part of the x value, so 367.0 becomes the key "367"; a day with no
        // label shows an empty string.
        val formatter = IAxisValueFormatter { value, _ ->
            val key = value.toInt().toString()
            if (months != null && months.containsKey(key)) {
                months[key] ?: ""
            } else {
                ""
            }
        }
        val xAxis = lineChart.xAxis
        xAxis.typeface = typeface
        // Granularity 1 keeps labels on whole days, which matches the integer keys the formatter
        // uses.
        xAxis.granularity = 1f
        xAxis.valueFormatter = formatter
        xAxis.position = XAxis.XAxisPosition.BOTTOM

        val leftAxis = lineChart.axisLeft
        leftAxis.typeface = typeface
        leftAxis.axisMinimum = 0f
        // Both axes run from zero to the largest step count that was plotted; if all counts are
        // zero, the minimum and maximum are equal.
        leftAxis.axisMaximum = maxValue.toFloat()

        val rightAxis = lineChart.axisRight
        rightAxis.typeface = typeface
        rightAxis.axisMinimum = 0f
        rightAxis.axisMaximum = maxValue.toFloat()
        // The right axis gets the same range but is hidden, so only the left scale shows.
        rightAxis.isEnabled = false


    }
}
