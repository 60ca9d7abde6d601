{
  "_": "stand-in for the AdWhirl server: ad configuration (AdManager.fetchConfig)",
  "extra": { "fgRed": 255, "fgGreen": 255, "fgBlue": 255, "fgAlpha": 1, "bgRed": 0, "bgGreen": 0, "bgBlue": 0, "bgAlpha": 1,
             "cycle_time": 30, "location_on": 0, "transition": 1 },
  "rations": [
    { "nid": "admob1", "type": 1, "nname": "admob", "weight": 60, "key": "a14example", "priority": 1 },
    { "nid": "mobfox1", "type": 9, "nname": "custom", "weight": 40, "key": "mobfox|;|mf-example", "priority": 2 }
  ]
}
