package com.aliyun.ganos.lindorm.server.common

import org.locationtech.geomesa.index.iterators.BinAggregatingScan
import org.locationtech.geomesa.index.iterators.BinAggregatingScan.ResultCallback

/**
 * Aggregating scan for bin results
 */
class LindormBinAggregator extends BinAggregatingScan with LindormAggregator[ResultCallback]
