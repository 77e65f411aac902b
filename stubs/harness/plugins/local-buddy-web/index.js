// Stand-in web plugin: fetches a URL and gives its text (tags stripped), cut to maxChars.
'use strict';

async function fetchText(url, { timeoutMs = 60000, maxChars = 100000 } = {}) {
  const response = await fetch(url, { signal: AbortSignal.timeout(timeoutMs) });
  const body = await response.text();
  const text = body.replace(/<script[\s\S]*?<\/script>|<style[\s\S]*?<\/style>/gi, ' ')
    .replace(/<[^>]+>/g, ' ').replace(/\s+/g, ' ').trim();
  if (!response.ok) {
    throw new Error(`HTTP ${response.status}: ${text.slice(0, 200)}`);
  }
  return text.length > maxChars ? text.slice(0, maxChars) : text;
}

module.exports = { fetchText };
