package com.dorvetia.dorvetia2.model

// Same class as models.VehicleModel, for the "MODEL" extra.
typealias VehicleModel = com.dorvetia.dorvetia2.models.VehicleModel
