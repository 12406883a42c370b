// Stand-in for Google's Distance Matrix web service (maps.googleapis.com, needs Google's servers and
// a key): GET /maps/api/distancematrix/json?origins=lat,lng&destinations=lat,lng answers in the
// service's JSON form with the straight-line distance and the time to drive it at 30 km/h.
const SPEED_M_PER_S = 30000 / 3600;

function meters(a, b) {
  const rad = d => d * Math.PI / 180;
  const h = Math.sin(rad(b[0] - a[0]) / 2) ** 2 +
    Math.cos(rad(a[0])) * Math.cos(rad(b[0])) * Math.sin(rad(b[1] - a[1]) / 2) ** 2;
  return 2 * 6371000 * Math.asin(Math.sqrt(h));
}

function durationText(seconds) {
  const minutes = Math.max(1, Math.round(seconds / 60));
  const hours = Math.floor(minutes / 60), rest = minutes % 60;
  const mins = n => `${n} ${n === 1 ? 'min' : 'mins'}`;
  if (hours === 0) return mins(minutes);
  return `${hours} ${hours === 1 ? 'hour' : 'hours'}` + (rest ? ' ' + mins(rest) : '');
}

module.exports = function distanceMatrix(app) {
  app.get('/maps/api/distancematrix/json', (req, res) => {
    const points = s => String(s || '').split('|').map(p => p.split(',').map(Number))
      .filter(p => p.length === 2 && p.every(Number.isFinite));
    const origins = points(req.query.origins), destinations = points(req.query.destinations);
    if (!origins.length || !destinations.length) return res.json({ status: 'INVALID_REQUEST', rows: [] });
    res.json({
      status: 'OK',
      origin_addresses: origins.map(String),
      destination_addresses: destinations.map(String),
      rows: origins.map(o => ({
        elements: destinations.map(d => {
          const m = Math.round(meters(o, d)), s = Math.round(m / SPEED_M_PER_S);
          return {
            status: 'OK',
            distance: { value: m, text: m < 1000 ? `${m} m` : `${(m / 1000).toFixed(1)} km` },
            duration: { value: s, text: durationText(s) },
          };
        }),
      })),
    });
  });
};
