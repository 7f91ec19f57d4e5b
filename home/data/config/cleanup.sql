select original_asset_id from amd_rendition_requests group by original_asset_id having max(request_start_time) < current_date - 90
