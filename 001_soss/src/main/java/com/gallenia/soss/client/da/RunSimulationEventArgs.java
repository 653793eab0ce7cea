package com.gallenia.soss.client.da;

/**
 * Usage TBD
 */
public class RunSimulationEventArgs {

    private long _curSimulationTime;
    private long _iterationSize;
    private long _simulationFlags;

    /**
     * Values are stored as given, with no range checks. The flags are exposed as a raw long.
     */
    public RunSimulationEventArgs(long simTime, long intSize, long flags)
    {
        _curSimulationTime = simTime;
        _iterationSize = intSize;
        _simulationFlags = flags;
    }

    /**
     * @return Total simulation time that has been simulated so far.
     */
    @SuppressWarnings("unused")
    public long getCurSimulationTime()
    {
        return _curSimulationTime;
    }

    /**
     * @return Size of the simulation iteration.
     */
    @SuppressWarnings("unused")
    public long getIterationSize()
    {
        return _iterationSize;
    }

    @SuppressWarnings("unused")
    public long getSimulationFlags()
    {
        return _simulationFlags;
    }

}
