package com.ixderex.statistics;

/**
 * An SDK activity record (activation, daily use): only its command id, pushed on construction.
 */
public class StatisticsReport extends StaticsXmlBuilder {

    public StatisticsReport(int commandId) {
        super(commandId);
        EndBuildXml(true);
    }
}
