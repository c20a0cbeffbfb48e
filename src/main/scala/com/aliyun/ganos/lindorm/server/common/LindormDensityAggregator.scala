package com.aliyun.ganos.lindorm.server.common

import org.locationtech.geomesa.index.iterators.DensityScan
import org.locationtech.geomesa.index.iterators.DensityScan.DensityScanResult

/**
 * Aggregating scan for density results
 */
class LindormDensityAggregator extends DensityScan with LindormAggregator[DensityScanResult]
