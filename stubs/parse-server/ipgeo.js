// Stand-in for an IP-geolocation web service (GET /ipgeo): looks up the caller's address in the
// local geoip-lite database. A loopback caller is looked up as the address in settings.json
// "ipgeoLoopbackAddress" (data only, never contacted).
// Answers {"status":"success","countryCode":"..","lat":..,"lon":..} or {"status":"fail"}.
const geoip = require('geoip-lite');
const settings = require('./settings.json');

function isLoopback(address) {
  return address === '::1' || /^(::ffff:)?127\./.test(address);
}

module.exports = (req, res) => {
  let address = req.socket.remoteAddress || '';
  if (isLoopback(address)) {
    address = settings.ipgeoLoopbackAddress;
  }
  const geo = address ? geoip.lookup(address) : null;
  if (!geo || !geo.country || !geo.ll) return res.json({ status: 'fail' });
  res.json({ status: 'success', countryCode: geo.country, lat: geo.ll[0], lon: geo.ll[1] });
};
