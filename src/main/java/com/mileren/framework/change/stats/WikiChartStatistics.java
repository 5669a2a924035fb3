package com.mileren.framework.change.stats;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Renders statistics as a wiki pie chart: one slice per name, sized by its count, e.g.
 * <pre>
 * {chart:type=pie|title=Suite Status|subTitle=Rev.1 - Rev.2|legend=false|colors=#009900,#FF0000}
 * || Name || Count ||
 * || Passed | 8 |
 * || Failed | 2 |
 * {chart}
 * </pre>
 */
public class WikiChartStatistics
{
    private final Statistics statistics;
    private final Map<String, String> colors = new HashMap<String, String>();
    private String title;
    private String subTitle;
    private boolean legend = true;

    public WikiChartStatistics(Statistics statistics)
    {
        this.statistics = statistics;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setSubTitle(String subTitle)
    {
        this.subTitle = subTitle;
    }

    public void showLegend(boolean legend)
    {
        this.legend = legend;
    }

    /**
     * Gives the slice of the given name a colour such as "#FF0000".
     */
    public void assignColor(String name, String color)
    {
        colors.put(name, color);
    }

    /**
     * The colours are written only when every slice has one, since the chart hands out the
     * listed colours to the slices in order; otherwise the chart picks its own.
     */
    public String toWikiString()
    {
        // Slices come in the order their names were first put into the statistics.
        Map<String, Integer> counts = statistics.getCounts();

        StringBuilder chart = new StringBuilder();
        chart.append("{chart:type=pie");
        // Title and subtitle must not hold '|' or '}', which separate and close the chart
        // parameters.
        if (title != null)
        {
            chart.append("|title=").append(title);
        }
        if (subTitle != null)
        {
            chart.append("|subTitle=").append(subTitle);
        }
        // Always written, as true or false; true unless showLegend(false) was called.
        chart.append("|legend=").append(legend);
        // Colours follow slice order: Passed green and Failed red give colors=#009900,#FF0000.
        // With no slices no colours are written.
        if (!counts.isEmpty() && colors.keySet().containsAll(counts.keySet()))
        {
            chart.append("|colors=");
            Iterator<String> names = counts.keySet().iterator();
            while (names.hasNext())
            {
                chart.append(colors.get(names.next()));
                if (names.hasNext())
                {
                    chart.append(",");
                }
            }
        }
        chart.append("}\n");

        chart.append("|| Name || Count ||\n");
        for (Map.Entry<String, Integer> entry : counts.entrySet())
        {
            chart.append("|| ").append(entry.getKey()).append(" | ").append(entry.getValue()).append(" |\n");
        }
        chart.append("{chart}\n");
        return chart.toString();
    }
}
