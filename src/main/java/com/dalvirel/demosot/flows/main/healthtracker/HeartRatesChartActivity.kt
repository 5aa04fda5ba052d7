/*
 * Draws a line chart of stored heart-rate readings together with a dashed linear trend line.
 * onCreate inflates the layout and calls initView, which binds the views, reads the FITBIT_CHART
 * preference and then calls populateChart; the flag must be read first because populateChart picks
 * the series labels from it. populateChart loads every HeartRates record, keeps the nonzero ones,
 * turns each reading's date into a day number for x, and feeds the same x values to the trend
 * formula taken from SystemManager. The x-axis labels come from a map of day numbers to text built
 * from the first and last kept readings.
 */
package com.dalvirel.demosot.flows.main.healthtracker

import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.dalvirel.demosot.R
import com.dalvirel.demosot.models.HeartRates
import com.dalvirel.demosot.utility.SystemManager

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class HeartRatesChartActivity : AppCompatActivity() {

    private lateinit var lineChart: LineChart
    private lateinit var imageViewExit: ImageView
    private lateinit var textViewTitleReport: TextView
    /**
     * Read from the FITBIT_CHART preference in initView; when true, the title and both series
     * labels switch to their Fitbit wording.
     */
    private var fitbitChart: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey_response_neck_disability)

        initView()
    }

    fun initView() {
        lineChart = findViewById(R.id.lineChart)
        imageViewExit = findViewById(R.id.imageViewExit)
        textViewTitleReport = findViewById(R.id.textViewTitleReport)

        imageViewExit.setOnClickListener {
            finish()
        }

        fitbitChart = SystemManager.getPreferenceBooleanValue(this, "FITBIT_CHART")
        // Without the flag the title keeps whatever text the layout gives it.
        if (fitbitChart)
            textViewTitleReport.text = getString(R.string.fitbit_trend)

        populateChart()
    }

    fun populateChart() {
        // The same medium font is applied to the title, both series, the legend and both axes.
        val face = ResourcesCompat.getFont(this, R.font.font_medium)
        textViewTitleReport.typeface = face

        // Every stored date string is parsed with this US-locale pattern; a string that does not
        // match throws ParseException, which each caller below catches.
        val sdf = SimpleDateFormat("MM/dd/yyyy HH:mm:ss aa", Locale.US)

        val barEntries: ArrayList<BarEntry> = ArrayList()

        val allHeartRates = HeartRates.listAll(HeartRates::class.java)
        val listHeartRates: ArrayList<HeartRates> = ArrayList()
        for (heartRateDB: HeartRates in allHeartRates) {
            // Readings of 0 are dropped here, so they neither count toward the trend fit nor
            // appear as points.
            if (heartRateDB.heartRate != 0) {
                listHeartRates.add(heartRateDB)
            }
        }

        // With no nonzero readings the method stops before any data is set, leaving the chart
        // empty.
        if (listHeartRates.size < 1) {
            return
        }

        val xMapDates: Map<String, String>?

        val slopeAndOffset: FloatArray = SystemManager.calculateSlopeAndOffsetHeartRates(listHeartRates)
        val trendEntries: MutableList<Entry> = mutableListOf()
        // The label map is built from the first and last entries of the filtered list in the order
        // listAll returned them; if either date fails to parse, the map is null and every x label
        // becomes empty.
        xMapDates = try {
            SystemManager.getDays(sdf.parse(listHeartRates.get(0).date),
                sdf.parse(listHeartRates.get(listHeartRates.size - 1).date),
                SystemManager.getDate(sdf.parse(listHeartRates.get(0).date)),
                SystemManager.getDate(sdf.parse(listHeartRates.get(listHeartRates.size - 1).date)))
        } catch (e: ParseException) {
            e.printStackTrace()
            null
        }

        // Only the YEAR field of this calendar is read below, as the base year for day numbers.
        var year = Calendar.getInstance()
        try {
            year.time = sdf.parse(listHeartRates.get(0).date)!!
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // Days count on from the first reading's year. If that date failed to parse, the calendar
        // still holds the current time.
        var heartRateMax: Int = 0
        for (heartRateDB: HeartRates in listHeartRates) {
            // Negative values are skipped entirely, so they add no point, no trend point and no
            // effect on the axis maximum.
            if (heartRateDB.heartRate < 0) continue
            if (heartRateDB.heartRate > heartRateMax) {
                heartRateMax = heartRateDB.heartRate
            }
            // A reading whose date fails to parse keeps days = 0, so its point and its trend point
            // both sit at x = 0.
            var days: Int = 0
            try {
                val parsed = sdf.parse(heartRateDB.date)
                // Each year from the first reading's year up to this one's adds its own length.
                days = SystemManager.getDate(parsed) + SystemManager.daysInYearsBefore(year.get(Calendar.YEAR), parsed)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            barEntries.add(BarEntry(days.toFloat(), heartRateDB.heartRate.toFloat()))
            // The trend is evaluated at the same x as each reading, e.g. slope 0.5 and offset 60
            // at day 10 give 65.
            val trendCalc: Float =
                (slopeAndOffset[0] * (days.toFloat())) + slopeAndOffset[1] // y = mx + b
            Log.d("Charts", "slopeAndOffset[0]: " + slopeAndOffset[0])
            Log.d("Charts", "slopeAndOffset[1]: " + slopeAndOffset[1])
            Log.d("Charts", "trendCalc: " + trendCalc)
            trendEntries.add(BarEntry(days.toFloat(), trendCalc))
        }

        val lineDataSet: LineDataSet
        val trendDataSet: LineDataSet
        // In Fitbit mode the readings series label is the trend text followed by the resting
        // label, and the trend series takes its own Fitbit label.
        if (fitbitChart) {
            lineDataSet =
                LineDataSet(barEntries, getString(R.string.resting_hr_trend) + getString(R.string.resting_hr))
            trendDataSet = LineDataSet(trendEntries, getString(R.string.fitbit_hr_trend))
        } else {
            lineDataSet = LineDataSet(barEntries, getString(R.string.resting_hr))
            trendDataSet = LineDataSet(trendEntries, getString(R.string.resting_hr_trend))
        }

        lineDataSet.valueTypeface = face
        lineDataSet.setDrawFilled(false)
        lineDataSet.setDrawValues(false)
        lineDataSet.circleRadius = 3f
        lineDataSet.setDrawCircleHole(false)
        lineDataSet.color = ContextCompat.getColor(this, R.color.dalvirelBlueColor)
        lineDataSet.setCircleColor(ContextCompat.getColor(this, R.color.dalvirelBlueColor))

        trendDataSet.valueTypeface = face
        trendDataSet.setDrawFilled(false)
        trendDataSet.color = ContextCompat.getColor(this, R.color.dalvirelRedColor)
        trendDataSet.setDrawValues(false)
        trendDataSet.setDrawIcons(false)
        trendDataSet.setDrawCircles(false)
        trendDataSet.setDrawCircleHole(false)
        // Dashes 10 long with 5-long gaps and no phase set the trend apart from the solid readings
        // line.
        trendDataSet.enableDashedLine(10f, 5f, 0f)

        val dataSets = LineData(lineDataSet, trendDataSet)

        lineChart.data = dataSets
        lineChart.description = null

        lineChart.legend.isEnabled = true
        lineChart.legend.typeface = face

        // Labels are looked up by the truncated x value as a string, e.g. x = 12.0 looks up key
        // "12"; a missing key or a null map gives an empty label.
        val xAxisFormatter = IAxisValueFormatter { value, _ ->
            xMapDates?.get(value.toInt().toString()) ?: ""
        }

        val xAxis: XAxis = lineChart.xAxis
        xAxis.typeface = face
        // A granularity of 1 keeps axis labels on whole days, matching the integer keys of the
        // label map.
        xAxis.granularity = 1f
        xAxis.valueFormatter = xAxisFormatter
        xAxis.position = XAxis.XAxisPosition.BOTTOM

        val yAxisLeft: YAxis = lineChart.axisLeft
        yAxisLeft.typeface = face
        // Both axes span 0 to the largest kept reading, e.g. readings 62, 75 and 70 give 0 to 75;
        // trend points above that lie outside the axis range.
        yAxisLeft.axisMinimum = 0f
        yAxisLeft.axisMaximum = heartRateMax.toFloat()

        val yAxisRight: YAxis = lineChart.axisRight
        yAxisRight.typeface = face
        yAxisRight.axisMinimum = 0f
        yAxisRight.axisMaximum = heartRateMax.toFloat()
        // The right axis is given the same range and font as the left but is hidden.
        yAxisRight.isEnabled = false
    }

    override fun onDestroy() {
        // The check avoids touching the lateinit chart if onDestroy runs before initView assigned
        // it.
        if (::lineChart.isInitialized)
            lineChart.clear()
        super.onDestroy()
    }
}
